/*
 * Parses an ID3 tag from a stream in one forward pass. read checks the ten-byte header; for
 * ID3v2.3 or 2.4 it passes the tag bytes, version and flags to readFrames, which walks the frame
 * headers and decodes the four wanted text frames through text and genre. Without such a header it
 * reads to the end, keeping only the last 128 bytes, and parses an ID3v1 block from them. The
 * stream is never closed here; the caller owns it.
 */
package com.lanlania.laguRamadhan;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Artist, album, year and genre from a file's ID3 tag; a missing field is "".
 */
class TrackDetails
{
	/** ID3v1 genres by number. */
	private static final String[] GENRES = { "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk",
			"Grunge", "Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae",
			"Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack",
			"Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical",
			"Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise", "AlternRock", "Bass",
			"Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
			"Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock",
			"Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American",
			"Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal",
			"Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock" };
	/** A genre given by number: "(12)" or "(12)Refinement" in ID3v2.3, "12" in ID3v2.4. */
	private static final Pattern GENRE_NUMBER = Pattern.compile("\\((\\d{1,3})\\)(.*)|(\\d{1,3})");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	final String artist;
	final String album;
	final String year;
	final String genre;

	TrackDetails(String artist, String album, String year, String genre)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}

	/** Reads an ID3v2.3/2.4 tag at the start of the file, else an ID3v1 tag at its end; null without either. */
	static TrackDetails read(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		byte[] header = new byte[10];
		// A stream shorter than ten bytes throws EOFException here.
		in.readFully(header);
		if (header[0] == 'I' && header[1] == 'D' && header[2] == '3' && (header[3] == 3 || header[3] == 4))
		{
			// The tag size excludes the header; the bytes 00 00 02 01 give 2 × 128 + 1 = 257.
			byte[] tag = new byte[syncsafe(header, 6)];
			in.readFully(tag);
			return readFrames(tag, header[3], header[5]);
		}
		// keep the last 128 bytes of the file
		byte[] last = Arrays.copyOf(header, 128);
		int have = header.length;
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
		{
			// Slides the window: fresh is how much of this read to keep, and keep is how much of
			// the old tail survives. With have at 128 and a 50-byte read, keep is 78, so the last
			// 78 old bytes move to the front and the 50 new ones follow.
			int fresh = Math.min(n, 128);
			int keep = Math.min(have, 128 - fresh);
			System.arraycopy(last, have - keep, last, 0, keep);
			System.arraycopy(buffer, n - fresh, last, keep, fresh);
			have = keep + fresh;
		}
		// The block is TAG, then title 30, artist 30, album 30, year 4, comment 30 and genre 1;
		// title and comment are not read.
		if (have < 128 || last[0] != 'T' || last[1] != 'A' || last[2] != 'G')
			return null;
		// Masked to unsigned, so 255 stays 255 and, like any number past the table, gives an empty
		// genre.
		int genre = last[127] & 0xff;
		return new TrackDetails(latin1(last, 33, 30), latin1(last, 63, 30), latin1(last, 93, 4),
				genre < GENRES.length ? GENRES[genre] : "");
	}

	private static TrackDetails readFrames(byte[] tag, int version, int flags)
	{
		// In 2.3 unsynchronisation covers the whole tag and is undone at once; in 2.4 the same
		// flag is applied per frame below.
		boolean unsynchronised = (flags & 0x80) != 0;
		if (unsynchronised && version == 3)
			tag = resync(tag);
		int pos = 0;
		// A 2.4 extended header size counts itself; a 2.3 size leaves out its own four bytes,
		// hence the added 4.
		if ((flags & 0x40) != 0) // extended header
			pos = version == 4 ? syncsafe(tag, 0) : 4 + int32(tag, 0);
		String artist = "", album = "", year = "", genre = "";
		// Stops at padding (a zero byte where an id would start), when a frame header no longer
		// fits, or when a corrupt extended header size has made pos negative.
		while (pos >= 0 && pos + 10 <= tag.length && tag[pos] != 0)
		{
			String id = new String(tag, pos, 4, LATIN1);
			int size = version == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
			int format = tag[pos + 9] & 0xff;
			int start = pos + 10;
			// A bad size ends parsing, and the fields found so far are still returned.
			if (size <= 0 || size > tag.length - start)
				break;
			// pos moves on before any continue, so a skipped frame cannot stall the loop.
			pos = start + size;
			byte[] data = Arrays.copyOfRange(tag, start, pos);
			int skip;
			if (version == 4)
			{
				// 2.4 format flags: 0x08 compressed, 0x04 encrypted, 0x02 unsynchronised, 0x40 one
				// grouping byte and 0x01 a four-byte length indicator; the last two come before
				// the text.
				if ((format & 0x0c) != 0) // compressed or encrypted
					continue;
				if (unsynchronised || (format & 0x02) != 0)
					data = resync(data);
				// grouping byte, data length indicator
				skip = ((format & 0x40) != 0 ? 1 : 0) + ((format & 0x01) != 0 ? 4 : 0);
			}
			else
			{
				// 2.3 format flags: 0x80 compressed, 0x40 encrypted, 0x20 one grouping byte.
				if ((format & 0xc0) != 0)
					continue;
				skip = (format & 0x20) != 0 ? 1 : 0;
			}
			// A repeated frame replaces the earlier value.
			if (id.equals("TPE1"))
				artist = text(data, skip);
			else if (id.equals("TALB"))
				album = text(data, skip);
			else if (id.equals("TYER") || id.equals("TDRC"))
			{
				// TDRC is a timestamp such as 2014-05-01
				year = text(data, skip);
				if (year.length() > 4)
					year = year.substring(0, 4);
			}
			else if (id.equals("TCON"))
				genre = genre(text(data, skip));
		}
		return new TrackDetails(artist, album, year, genre);
	}

	/** A text frame: encoding byte (0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8), then the text. */
	private static String text(byte[] data, int offset)
	{
		// Needs at least the encoding byte and one text byte.
		if (data.length <= offset + 1)
			return "";
		int encoding = data[offset];
		// Unknown encodings are read as ISO-8859-1; UTF-16 takes its byte order from the BOM.
		String charset = encoding == 1 ? "UTF-16" : encoding == 2 ? "UTF-16BE" : encoding == 3 ? "UTF-8" : "ISO-8859-1";
		String text = new String(data, offset + 1, data.length - offset - 1, Charset.forName(charset));
		// ID3v2.4 separates several values by a null; the first one is kept
		int end = text.indexOf('\0');
		return (end < 0 ? text : text.substring(0, end)).trim();
	}

	private static String genre(String value)
	{
		// "(17)" and "17" both give Rock, "(17)Refined" gives Refined, "(200)" stays as it is, and
		// a plain name such as Jazz does not match and is kept.
		Matcher m = GENRE_NUMBER.matcher(value);
		if (!m.matches())
			return value;
		if (m.group(2) != null && m.group(2).length() > 0)
			return m.group(2);
		int number = Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(3));
		return number < GENRES.length ? GENRES[number] : value;
	}

	private static String latin1(byte[] data, int offset, int length)
	{
		// Cuts at the first null and trims spaces, the two kinds of field padding.
		String text = new String(data, offset, length, LATIN1);
		int end = text.indexOf('\0');
		return (end < 0 ? text : text.substring(0, end)).trim();
	}

	/** Undoes unsynchronisation: every 0xFF 0x00 becomes 0xFF. */
	private static byte[] resync(byte[] data)
	{
		byte[] out = new byte[data.length];
		int n = 0;
		// Example: FF 00 E0 becomes FF E0, and a trailing FF is kept.
		for (int i = 0; i < data.length; i++)
		{
			out[n++] = data[i];
			if (data[i] == (byte) 0xff && i + 1 < data.length && data[i + 1] == 0)
				i++;
		}
		return Arrays.copyOf(out, n);
	}

	/** Four bytes of seven bits each. */
	private static int syncsafe(byte[] b, int offset)
	{
		// With the top bit of each byte dropped, the largest value is 7F 7F 7F 7F = 2^28 − 1, so
		// the result is never negative.
		return (b[offset] & 0x7f) << 21 | (b[offset + 1] & 0x7f) << 14 | (b[offset + 2] & 0x7f) << 7
				| (b[offset + 3] & 0x7f);
	}

	private static int int32(byte[] b, int offset)
	{
		// Big-endian; a first byte of 0x80 or more gives a negative int, which the size and pos
		// checks in readFrames reject.
		return (b[offset] & 0xff) << 24 | (b[offset + 1] & 0xff) << 16 | (b[offset + 2] & 0xff) << 8
				| (b[offset + 3] & 0xff);
	}
}
