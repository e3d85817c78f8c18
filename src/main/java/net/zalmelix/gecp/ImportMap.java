/*
 * Reads a GE Starmap extract and writes its sectors, planets and wormholes into the map database
 * for one BBS. The extract can be a plain file or the first zip entry whose header is accepted.
 * getRegNo checks the plain-text header lines, then reads an encoded registration record and a
 * marker record. doImport decodes each later "$$$"-framed record with the registration string as
 * key, splits it on '|' and dispatches it by its first field. The wormholes map is per-import
 * state that numbers wormholes within each sector, and all messages go to the output consumer
 * given to the constructor.
 */
package net.zalmelix.gecp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import net.zalmelix.gecp.db.config.BBSTable;
import net.zalmelix.gecp.db.config.ConfigDB;
import net.zalmelix.gecp.db.map.MapDB;
import net.zalmelix.gecp.db.map.PlanetTable;
import net.zalmelix.gecp.db.map.SectorTable;
import net.zalmelix.gecp.obj.BBS;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Planet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrTokenizer;

public class ImportMap {
	/**
	 * A valid file's first line must equal this exactly once trimmed.
	 */
	private static final String HEADER				= "Galactic Empire Planet Extract File";
	private static final int MAX_BUFSZ				= 1024;
	/**
	 * Must appear somewhere in the third header line.
	 */
	private static final String EVERSION			= "1.0";
	/**
	 * Decodes the registration record only; the decoded registration then becomes the key for the
	 * marker and every data record.
	 */
	private static final String MASTER_KEY			= "10293847";
	/**
	 * The decoded marker record must contain this substring or the file is rejected.
	 */
	private static final String MARKER				= "MaRkEr";

	/**
	 * Running wormhole count per sector, used to give each wormhole a distinct negative number;
	 * replaced with an empty map at the start of each import.
	 */
	private Map<Location, Byte> wormholes			= new HashMap<>();
	private Consumer<String> output					= null;
	
	/**
	 * Expects a BBS id and a file path; both databases are initialised first because the import
	 * reads and updates the BBS record and writes map rows.
	 */
	public static void main(String[] args) throws ClassNotFoundException, SQLException, IOException {
		if(args.length < 2) {
			System.out.println("Not enough args.");
			return;
		}
		ConfigDB.init(); // doImport reads the BBS through BBSTable
		MapDB.init();
		long bbsId					= Long.parseLong(args[0]);
		Path file					= Paths.get(args[1]);
		ImportMap importer			= new ImportMap(output -> System.out.print(output));
		importer.doImport(bbsId, file);
		MapDB.close();
	}

	public ImportMap(Consumer<String> output) {
		this.output					= output;
	}
	
	/**
	 * Probes without writing anything or printing messages, since output is null. The file is
	 * first read as plain text; if that fails, it is reopened from the start as a zip, because the
	 * first stream has already been consumed.
	 */
	public boolean checkFile(Path file) {
		if(Files.exists(file) && Files.isRegularFile(file) && Files.isReadable(file)) {
			try(FileInputStream fis = new FileInputStream(file.toFile())) {
				if(getRegNo(fis, null, false) != null) {
					return true;
				}
			} catch(IOException e) {
				e.printStackTrace();
				return false;
			}

			try(FileInputStream fis = new FileInputStream(file.toFile())) {
				try(ZipInputStream zis = new ZipInputStream(fis)) {
					// Each entry is probed in turn, since getNextEntry leaves the stream at that
					// entry's data.
					while((zis.getNextEntry()) != null) {
						if(getRegNo(zis, null, false) != null) {
							return true;
						}
					}
				}
			} catch(ZipException e) {
				e.printStackTrace();
				return false;
			} catch(IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		return false;
	}

	/**
	 * Returns {hex of the raw registration record, decoded registration}, or null when the header,
	 * version, registration or marker is wrong. The second header line is read and echoed but
	 * never checked. On success the stream sits just after the marker record, where the data
	 * records begin.
	 */
	private String[] getRegNo(InputStream is, Consumer<String> output, boolean dump) throws IOException {
		String line					= readln(is);
		if(!HEADER.equals(line)) {
			return null;
		}
		if(output != null) {
			output.accept(line);
			output.accept("\r\n");
		}
		line						= readln(is);
		if(output != null) {
			output.accept(line);
			output.accept("\r\n");
		}
		line						= readln(is);
		if(output != null) {
			output.accept(line);
			output.accept("\r\n");
		}
		// A missing "Version:" prefix is reported as error 4, while a wrong version number is
		// reported as error 3.
		if(!StringUtils.startsWith(line, "Version:")) {
			if(output != null) {
				output.accept("\r\nError 4: Corrupted GE Starmap file!\r\n");
			}
			return null;
		}
		if(!StringUtils.contains(line, EVERSION)) {
			if(output != null) {
				output.accept("\r\nError 3: Incompatible Version of GE Starmap file!\r\n");
			}
			return null;
		}
		// result[0] keeps the undecoded bytes as hex so it can be compared with the key stored on
		// the BBS.
		String[] regnoArray			= fileReadRegNo(is, MASTER_KEY);
		if(dump) {
			output.accept(regnoArray[0]);
			output.accept("\r\n");
		}
		// A missing registration record yields {"", ""} and is rejected here, the same as a blank
		// one.
		if(StringUtils.isBlank(regnoArray[1])) {
			return null;
		}
		// Decoded with the registration as key, so a wrong registration garbles the marker and the
		// MARKER check below fails.
		String marker				= fileRead(is, regnoArray[1]);
		if(dump && output != null) {
			output.accept(marker);
			output.accept("\r\n");
		}
		if(!StringUtils.contains(marker, MARKER)) {
			if(output != null) {
				output.accept("\r\nError 5: Corrupted GE Starmap file!\r\n");
			}
			return null;
		}

		return regnoArray;
	}

	/**
	 * Import a GE Starmap file.
	 * @param bbsId BBS to which this import will be assigned. 
	 * @param file path to a GE Starmap file (can be .zip)
	 */
	public void doImport(long bbsId, Path file) {
		doImport(bbsId, file, false, false);
	}

	/**
	 * Import a GE Starmap file.
	 * @param bbsId BBS to which this import will be assigned. 
	 * @param file path to a GE Starmap file (can be .zip)
	 * @param test set to true to test-import (no data changes)
	 * @param dump set to true for dump analysis (verbose dump of all records)
	 */
	public void doImport(long bbsId, Path file, boolean test, boolean dump) {
		if(!Files.exists(file) || !Files.isRegularFile(file) || !Files.isReadable(file)) {
			output.accept("\r\nError 2: GE Starmap file not found!\r\n");
			return;
		}
		
		// A plain file that imports returns here; one whose header doesn't match falls through and
		// is reopened as a zip.
		try(FileInputStream fis = new FileInputStream(file.toFile())) {
			String[] regnoArray		= getRegNo(fis, output, dump);
			if(regnoArray != null) {
				doImport(regnoArray, bbsId, fis, test, dump);
				return;
			}
		} catch(IOException e) {
			output.accept("Error reading GE Starmap file.\r\n");
			return;
		}

		try(FileInputStream fis = new FileInputStream(file.toFile())) {
			try(ZipInputStream zis = new ZipInputStream(fis)) {
				String[] regnoArray;
				while(zis.getNextEntry() != null) {
					regnoArray		= getRegNo(zis, output, dump);
					if(regnoArray != null) {
						// Only the first accepted entry is imported; break skips the rest.
						doImport(regnoArray, bbsId, zis, test, dump);
						break;
					}
				}
			}
		} catch(ZipException e) {
			output.accept("Error reading GE Starmap file.\r\n");
		} catch(IOException e) {
			output.accept("Error reading GE Starmap file.\r\n");
		}
	}

	private void doImport(String[] regnoArray, long bbsId, InputStream is, boolean test, boolean dump) throws IOException {
		// Dump implies test, so a dump never touches the database; it also skips the process calls
		// and echoes every decoded line.
		test					|= dump;
		String encodedRegno		= regnoArray[0];
		String regno			= regnoArray[1];
		
		// Outside test mode, a key already stored on the BBS must equal the file's hex
		// registration ignoring case, so a file from a different registration is refused.
		if(!test) {
			BBS bbs				= BBSTable.readBBS(bbsId);
			if(bbs == null) {
				output.accept("BBS ID " + bbsId + " does not exist in database.\r\n");
				return;
			}
			String key			= bbs.getKey();
			if(StringUtils.isNotBlank(key) && !StringUtils.equalsIgnoreCase(key, encodedRegno)) {
				output.accept("\r\nError: BBS key for GE Starmap doesn't match previous import for this BBS.");
				return;
			}
			if(StringUtils.isNotBlank(regno)) {
				bbs.setKey(encodedRegno);
				BBSTable.updateBBS(bbs);
			}
		}
		int sectorcount			= 0;
		int planetcount			= 0;
		int wormholecount		= 0;
		String[] margv;
		String line;
		wormholes				= new HashMap<>();
		
		do {
			line				= fileRead(is, regno);
			if(dump) {
				output.accept(line);
				output.accept("\r\n");
			}
			margv				= parse_input(line);
			// A line counts as a record only when its last '|' field is "*"; a record with an
			// unknown first field is counted nowhere but still refreshes the progress line.
			if(margv.length >= 1 && "*".equals(margv[margv.length - 1])) {
				switch(margv[0]) {
					case "SECTOR":
						if(!dump) {
							processSector(bbsId, margv, test);
						}
						sectorcount++;
						break;
					case "PLANET":
						if(!dump) {
							processPlanet(bbsId, margv, test);
						}
						planetcount++;
						break;
					case "WORM":
						if(!dump) {
							processWormhole(bbsId, margv, test);
						}
						wormholecount++;
						break;
				}
				if(!dump) {
					// The leading "\r" returns to the start of the console line, so the counters
					// overwrite themselves in place.
					output.accept(String.format("\rSectors: %d, Planets: %d, Wormholes: %d", sectorcount, planetcount, wormholecount));
				}
			}
		} while(line.length() > 0);
		output.accept(String.format("\rSectors: %d, Planets: %d, Wormholes: %d", sectorcount, planetcount, wormholecount));
		
		if(dump) {
			output.accept("\r\nGE Starmap dump completed.\r\n");
		} else if(test) {
			output.accept("\r\nGE Starmap import test completed.\r\n");
		} else {
			output.accept("\r\nGE Starmap import completed for BBS " + bbsId + ".\r\n");
		}
	}

	private void processSector(long bbsId, String[] margv, boolean test) {
		// A non-numeric field, or a planet count outside -128..127, throws NumberFormatException,
		// which propagates out of doImport.
		int x					= Integer.parseInt(margv[1]);
		int y					= Integer.parseInt(margv[2]);
		byte planets			= Byte.parseByte(margv[3]);
		Location location		= new Location(x, y);
		
		if(!test) {
			SectorTable.writeSector(bbsId, location, planets);
		}
	}

	private void processPlanet(long bbsId, String[] margv, boolean test) {
		double xcoord			= Double.parseDouble(margv[3]);
		double ycoord			= Double.parseDouble(margv[4]);
		byte num				= Byte.parseByte(margv[5]);
		Location location		= new Location(xcoord, ycoord);
		// Read even in test mode. An existing row whose location is sameAs the parsed one is
		// rewritten unchanged; otherwise a fresh Planet replaces it.
		Planet planet			= PlanetTable.readPlanet(bbsId, location, num);
		
		if(planet == null || !location.sameAs(planet.getLocation())) {
			planet				= new Planet(Planet.Type.Planet, num);
			planet.setLocation(new Location(xcoord, ycoord));
		}

		if(!test) {
			PlanetTable.writePlanet(bbsId, planet);
		}
	}

	private void processWormhole(long bbsId, String[] margv, boolean test) {
		int xsect				= Integer.parseInt(margv[1]);
		int ysect				= Integer.parseInt(margv[2]);
		double xcoord			= Double.parseDouble(margv[3]);
		double ycoord			= Double.parseDouble(margv[4]);
		double dest_x			= Double.parseDouble(margv[7]);
		double dest_y			= Double.parseDouble(margv[8]);

		Location sector			= new Location(xsect, ysect);
		// Fields 5 and 6 are not read. For example, the third wormhole in sector (2,5) gets num 3
		// and is stored as planet number -3, apart from the positive planet numbers.
		Byte num				= wormholes.get(sector);
		if(num == null) {
			num					= 0;
		}
		num						= (byte)(num + 1);
		wormholes.put(sector, num);

		Planet planet			= new Planet(Planet.Type.Wormhole, (byte)-num);
		planet.setLocation(new Location(xcoord, ycoord));
		planet.setWormDest(new Location(dest_x, dest_y));

		if(!test) {
			PlanetTable.writePlanet(bbsId, planet);
		}
	}
	
	private String[] parse_input(String input) {
		// Empty fields are kept, so "SECTOR|3|4||*" yields five tokens, with an empty fourth one.
		StrTokenizer tok		= new StrTokenizer(input, '|');
		tok.setIgnoreEmptyTokens(false);
		return tok.getTokenArray();
	}

	/**
	 * Each byte becomes one char. Reading stops after a newline, after 81 chars, or when
	 * available() reports nothing, and trim removes the "\r\n".
	 */
	private String readln(InputStream is) throws IOException {
		StringBuilder sb		= new StringBuilder();
		int b					= 0;
		
		while(is.available() >= 1 && (b = is.read()) >= 0) {
			sb.append((char)b);
			if(sb.length() > 80 || b == 0x0a)	// stop at newline or when the line gets too long
				break;
		}
		
		return sb.toString().trim();
	}

	private String bytesToString(byte[] bytes, int len) {
		// Uses the platform default charset.
		return new String(ArrayUtils.subarray(bytes, 0, len));
	}

	/**
	 * Two lowercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0aff".
	 */
	private String bytesToHexString(byte[] bytes, int len) {
		StringBuilder sb		= new StringBuilder();
		
		for(int i = 0; i < len; i++) {
			sb.append(String.format("%02x", bytes[i] & 0xff));
		}
		
		return sb.toString();
	}
	
	/**
	 * Decodes the record in place; a missing or malformed record gives "", which doImport treats
	 * as the end of data.
	 */
	private String fileRead(InputStream is, String key) throws IOException {
		byte[] buffer			= fileReadBuffer(is);
		
		if(buffer == null) {
			return "";
		}
		if(key != null) {
			endecode(buffer, key);
		}
		
		return bytesToString(buffer, buffer.length).trim();
	}

	private String[] fileReadRegNo(InputStream is, String key) throws IOException {
		String[] result			= {"", ""};
		byte[] buffer			= fileReadBuffer(is);

		if(buffer == null) {
			return result;
		}
		result[0]				= bytesToHexString(buffer, buffer.length);

		if(key != null) {
			endecode(buffer, key);
		}

		result[1]				= bytesToString(buffer, buffer.length);
		return result;
	}

	/**
	 * count must not exceed MAX_BUFSZ. Fewer bytes come back when available() reaches zero or the
	 * stream ends.
	 */
	private byte[] fileRead(InputStream is, int count) throws IOException {
		byte[] tbuff			= new byte[MAX_BUFSZ];
		int read				= 0;
		int result;
		
		while(is.available() > 0 && read < count) {
			result				= is.read(tbuff, read, count - read);
			if(result < 0) {
				break;
			}
			read				+= result;
		}
		
		return ArrayUtils.subarray(tbuff, 0, read);
	}

	/**
	 * Record layout is "$$$", a two-byte length, then that many bytes. Returns null on a short
	 * read, a wrong prefix or a length above MAX_BUFSZ.
	 */
	private byte[] fileReadBuffer(InputStream is) throws IOException {
		byte[] tbuff			= fileRead(is, 3);
		if(tbuff.length < 3) {
			return null;
		}
		if(!StringUtils.equals(bytesToString(tbuff, tbuff.length), "$$$")) {
			return null;
		}

		tbuff					= fileRead(is, 2);
		if(tbuff.length < 2) {
			return null;
		}
		// record length is stored as a little-endian 16-bit value
		int toRead				= (((tbuff[1] & 0xff) << 8) + (tbuff[0] & 0xff));
		// For example, length bytes 0x10, 0x01 give 16 + 256 = 272 bytes to read.
		if(toRead < 0 || toRead > MAX_BUFSZ) {
			return null;
		}

		tbuff					= fileRead(is, toRead);
		if(tbuff.length < toRead) {
			return null;
		}
		
		return tbuff;
	}

	/**
	 * A plain XOR, so applying it twice with the same key restores the data. For key "A", keymask
	 * is (121 + 65*65 + 65) mod 256 = 59, and byte 0 is XORed with (59*7) & 255 = 157.
	 */
	private void endecode(byte[] buf, String key) {
		byte keymask			= 121;

		for(char ch : key.toCharArray()) {
			keymask				+= ((ch * ch) + ch);
		}

		for(int i = 0; i < buf.length; i++) {
			buf[i]				^= (keymask * (i + 7)) & 255;
		}
	}
}
