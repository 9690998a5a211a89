package archive;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a tar archive member by member: nextEntry() moves to the next member's data and reads
 * then end at that member's last byte.
 */
public class ArchiveInputStream extends FilterInputStream
{
	/**
	 * One 512-byte header block, reused for every member.
	 */
	private final byte[] header = new byte[512];
	/**
	 * remaining counts data bytes left in the current member; padding counts the bytes after it up
	 * to the next block.
	 */
	private long remaining;
	private long padding;

	public ArchiveInputStream(InputStream in)
	{
		super(in);
	}

	public ArchiveEntry nextEntry() throws IOException
	{
		// Skips what is left of the current member and its padding to the 512-byte block.
		long n = remaining + padding;
		while (n > 0) {
			long s = in.skip(n);
			// skip may return 0 before the end, so a single byte is read to tell a stall from end
			// of stream.
			if (s <= 0) {
				if (in.read() < 0)
					return null;
				s = 1;
			}
			n -= s;
		}
		remaining = padding = 0;
		// read may return fewer bytes than asked, so it loops until the block is full; a block cut
		// short by end of stream returns null.
		for (int r, i = 0; i < 512; i += r)
			if ((r = in.read(header, i, 512 - i)) < 0)
				return null;
		// A zero block marks the end of the archive.
		if (header[0] == 0)
			return null;
		// The name is the first 100 bytes, ended by a NUL or by the field's end.
		int end = 0;
		while (end < 100 && header[end] != 0)
			end++;
		long size = 0;
		// The size field is octal ASCII; characters before the first nonzero digit are skipped and
		// the first non-digit after it ends the number. Example: "00000001750" gives 1000.
		for (int i = 124; i < 136; i++) {
			if (header[i] >= '0' && header[i] <= '7')
				size = size * 8 + header[i] - '0';
			else if (size > 0)
				break;
		}
		remaining = size;
		// Example: size 1000 leaves 488 bytes in the last block, so padding is 24; a size of 1024
		// gives 0.
		padding = (512 - size % 512) % 512;
		return new ArchiveEntry(new String(header, 0, end, "UTF-8"));
	}

	@Override
	public int read() throws IOException
	{
		if (remaining <= 0)
			return -1;
		int c = in.read();
		if (c >= 0)
			remaining--;
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (remaining <= 0)
			return -1;
		// Capped at remaining so a read never runs into the padding or the next header; the int
		// cast holds because the result is at most len.
		int n = in.read(b, off, (int) Math.min(len, remaining));
		if (n > 0)
			remaining -= n;
		return n;
	}
}
