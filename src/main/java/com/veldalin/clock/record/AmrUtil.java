package com.veldalin.clock.record;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.amrnb.AmrNbCodec;

/**
 * 把录音的 .amr 文件解码成 16 位单声道 PCM（8 kHz）
 */
public class AmrUtil {

	public static void decode(String amrPath, String pcmPath) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(amrPath));
		OutputStream out = new BufferedOutputStream(new FileOutputStream(pcmPath));
		try {
			AmrNbCodec.decode(in, out);
		} finally {
			in.close();
			out.close();
		}
	}
}
