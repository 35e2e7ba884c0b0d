package com.veldalin.clock.record;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PCM（8 kHz、16 位、单声道）前面加上 44 字节的 RIFF 头，成为 WAV 文件
 */
public class PcmToWav {

	public static void convertAudioFiles(String pcmPath, String wavPath) throws IOException {
		InputStream in = new FileInputStream(pcmPath);
		OutputStream out = new FileOutputStream(wavPath);
		try {
			int dataLen = (int) new File(pcmPath).length();
			int rate = SoundRecorder.SAMPLE_RATE;
			ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			head.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVEfmt ".getBytes()).putInt(16)
					.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
					.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLen);
			out.write(head.array());
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
