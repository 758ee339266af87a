/*
 * Converts between byte arrays and hexadecimal text, and packs integers into BCD or big-endian
 * bytes. The methods are static and independent. intToBcd and intToBytes produce the same bytes as
 * NumericCodec's intToBcd and big-endian intToBytes.
 */
package cn.dorvovan.protocol.iso8583.codec;

public final class HexCodec {

	static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * 字节数组转十六进制串
	 */
	public static String bytesToHex(byte[] msg, int index, int length) {
		// An empty msg yields "" whatever index and length are; otherwise bytes index through
		// index+length-1 become two uppercase digits each, so {0x1F} gives "1F".
		if (msg.length == 0) {
			return "";
		}
		char[] rt = new char[length * 2];
		// o starts at -1 and is pre-incremented, so byte k of the range fills chars 2k and 2k+1.
		int o = -1;
		for (int i = index; i < index + length; i++) {
			int a = (msg[i] & 0xF0) >> 4;
			int b = msg[i] & 0X0F;
			rt[++o * 2] = HEX_DIGITS[a];
			rt[o * 2 + 1] = HEX_DIGITS[b];
		}
		return new String(rt);
	}

	/**
	 * 整型数字转bcd数组
	 */
	public static byte[] intToBcd(int n, int l) {
		byte[] b = new byte[l];
		for (int i = 0; i < b.length; i++) {
			b[b.length - i - 1] = (byte) (n % 10);
			n = n / 10;
			int h = n % 10;
			b[b.length - i - 1] += (byte) (h << 4) & 0xFF;
			n = n / 10;
		}
		return b;
	}

	/**
	 * 十六进制串转字节数组
	 */
	public static byte[] hexToBytes(String in) {
		if (in == null || in.length() == 0) {
			return new byte[0];
		}
		// One or two characters go straight to Integer.parseInt, which throws
		// NumberFormatException on a non-hex character; the longer path below maps such characters
		// to nibble 0.
		if (in.length() < 3) {
			return new byte[] { (byte) (Integer.parseInt(in, 16) & 0x000000FF) };
		}
		// 长度为奇数时，首个字符作为第一个字节的低4位（高位补0）
		int half;
		int swap = 0;
		int len = in.length();
		// Starting with half=1 and swap=0 makes the first character the low nibble of byte 0, so
		// "ABC" gives {0x0A,0xBC}.
		if (len % 2 != 0) {
			len++;
			half = 1;
		} else {
			half = 0;
		}
		byte b[] = new byte[len / 2];
		int cpos = 0;
		for (int i = 0; i < b.length; i++) {
			// 读取两个字符
			for (int n = 0; n < 2 && cpos < in.length(); n++) {
				char ch = in.charAt(cpos);
				cpos++;
				int retval;
				switch (ch) {
					case 'A':
					case 'B':
					case 'C':
					case 'D':
					case 'E':
					case 'F':
						retval = 10 + ch - 'A';
						break;
					case 'a':
					case 'b':
					case 'c':
					case 'd':
					case 'e':
					case 'f':
						retval = 10 + ch - 'a';
						break;
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						retval = ch - '0';
						break;
					default:
						retval = 0;
						break;
				}
				// half 0 stores the character as the pending high nibble; half 1 combines it with
				// that nibble and writes the byte.
				if (half == 0) {
					swap = retval << 4;
				} else {
					swap = retval | swap;
					b[i] = (byte) swap;
				}
				half = 1 - half;
			}
		}
		return b;
	}

	/**
	 * 整型数字转大端字节数组
	 */
	public static byte[] intToBytes(int value, int len) {
		// Always big-endian: the low byte lands last, and values wider than len bytes lose their
		// high bytes.
		byte[] b = new byte[len];
		for (int i = 0; i < b.length; i++) {
			b[b.length - i - 1] = (byte) (value & 0xFF);
			value >>= 8;
		}
		return b;
	}

}
