/* Stand-in for an AMR-NB speech codec (no registry serves one): the file keeps the AMR header, the 16-bit samples pass through unchanged. */
package org.amrnb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AmrNbCodec {
	private static final byte[] HEADER = { '#', '!', 'A', 'M', 'R', '\n' };

	/** Starts an .amr stream. */
	public static void writeHeader(OutputStream out) throws IOException {
		out.write(HEADER);
	}

	/** Encodes n samples of pcm (here: little-endian 16-bit, unchanged). */
	public static void encode(short[] pcm, int n, OutputStream out) throws IOException {
		for (int i = 0; i < n; i++) {
			out.write(pcm[i] & 0xff);
			out.write((pcm[i] >> 8) & 0xff);
		}
	}

	/** Decodes a whole .amr stream into little-endian 16-bit samples. */
	public static void decode(InputStream in, OutputStream out) throws IOException {
		byte[] head = new byte[HEADER.length];
		new DataInputStream(in).readFully(head);
		if (!Arrays.equals(head, HEADER)) {
			throw new IOException("not an AMR stream");
		}
		byte[] buf = new byte[4096];
		int n;
		// Bytes after the header are copied unchanged, whereas a real AMR-NB decoder parses each
		// frame and rebuilds 160 samples of 8 kHz speech per 20 ms frame.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
