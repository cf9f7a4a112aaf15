/*
 * Runs the TEA block cipher on one 8-byte block, doing each 32-bit step on longs and forcing
 * unsigned 32-bit wraparound by turning values into binary strings and keeping the low 32 bits.
 * encrypt and decrypt both split the block into two 32-bit halves with byte2BinStr, run the rounds
 * with truncateBinStr after each add or shift, then rebuild 8 bytes. decrypt undoes encrypt only
 * when given the same key and round count. main runs one round trip with the class key and 16
 * rounds.
 */
package com.pelravel.pmcontrol;

public class Tea {
	private final static long[] KEY = { 0x00000000L, 0x00000000L, 0x00000000L, 0x00000000L };// 加密解密密匙。

	// 加密
	// 3个参数：待加密的数据（8个字节）、密匙、轮数
	public byte[] encrypt(byte[] content, long[] key, int times) {
		// Tea加密算法，通过密匙key加密原始数据content
		String stringBinary = "";
		byte[] byteResult = new byte[8];
		// Bytes are joined high byte first, so an 8-byte block gives a 64-character bit string
		// split into y and z below.
		for (int i = 0; i < content.length; i++) {// 原始数据统一转换为二进制形式
			stringBinary = stringBinary + byte2BinStr(content[i]);
		}
		long y = Long.parseLong(stringBinary.substring(0, 32), 2);// 通常需要加密的数据为64位，提取高32位赋给y
		long z = Long.parseLong(stringBinary.substring(32), 2);// 通常需要加密的数据为64位，提取低32位赋给z

		long sum = 0x0;// sum=delta*n
		long delta = 0x9e3779b9L;// 魔数
		long a = key[0], b = key[1], c = key[2], d = key[3];// 密匙

		for (int i = 0; i < times; i++) {
			// sum grows by delta each round and is cut back to 32 bits, so it stays in 0..2^32-1
			// like an unsigned int.
			sum = Long.valueOf(truncateBinStr(Long.toBinaryString(sum + delta), 32),2);
			// Each term is cut to 32 bits; since z is never negative here, z >> 5 acts as the
			// unsigned shift TEA needs.
			y = y + (Long.valueOf(truncateBinStr(
					Long.toBinaryString(Long.valueOf(truncateBinStr(Long.toBinaryString((z << 4)), 32),2) + a), 32),
					2)
					^ Long.valueOf(truncateBinStr(Long.toBinaryString(z + sum), 32),2)
					^ Long.valueOf(truncateBinStr(
							Long.toBinaryString(Long.valueOf(truncateBinStr(Long.toBinaryString((z >> 5)), 32),2) + b),
							32), 2));
			// The sum of the three terms can pass 32 bits, so y is cut back before it feeds the z
			// update.
			y = Long.valueOf(truncateBinStr(Long.toBinaryString(y), 32),2);
			z = z + (Long.valueOf(truncateBinStr(
					Long.toBinaryString(Long.valueOf(truncateBinStr(Long.toBinaryString((y << 4)), 32),2) + c), 32),
					2)
					^ Long.valueOf(truncateBinStr(Long.toBinaryString(y + sum), 32),2)
					^ Long.valueOf(truncateBinStr(
							Long.toBinaryString(Long.valueOf(truncateBinStr(Long.toBinaryString(y >> 5), 32),2) + d), 32),
							2));
			z = Long.valueOf(truncateBinStr(Long.toBinaryString(z), 32),2);

		}
		System.out.println(Long.toHexString(y) + Long.toHexString(z));
		String stringYZ;
		// Both halves are padded to 32 bits so the string is exactly 64 characters; y fills bytes
		// 0-3 and z fills bytes 4-7.
		stringYZ = truncateBinStr(Long.toBinaryString(y), 32) + truncateBinStr(Long.toBinaryString(z), 32);
		for (int i = 0; i < 7; i++) {
			// Values above 127 wrap when narrowed, e.g. "10101010" is 170 and becomes byte -86.
			byteResult[i] = Integer.valueOf(stringYZ.substring(i * 8, i * 8 + 8), 2).byteValue();
		}
		byteResult[7] = Integer.valueOf(stringYZ.substring(56), 2).byteValue();
		return byteResult;
	}

	// 解密
	// 3个参数：待解密的数据（8个字节）、密匙、轮数
	public byte[] decrypt(byte[] content, long[] key, int times) {
		// Tea解密算法，通过密匙key来解密原始数据content
		String stringBinary = "";
		byte[] byteResult = new byte[8];
		for (int i = 0; i < content.length; i++) {// 把数据转换为二进制形式
			stringBinary = stringBinary + byte2BinStr(content[i]);
		}
		long y = Long.parseLong(stringBinary.substring(0, 32), 2);// 通常需要解密的数据为64位，提取高32位赋给y
		long z = Long.parseLong(stringBinary.substring(32), 2);// 通常需要解密的数据为64位，提取低32位赋给z

		long delta = 0x9e3779b9L;// 魔数
		long a = key[0], b = key[1], c = key[2], d = key[3];// 密匙
		long sum;

		// sum must start at delta times the round count mod 2^32: 0x9e3779b9*32 keeps the low bits
		// 0xc6ef3720 and 0x9e3779b9*16 keeps 0xe3779b90.
		if (times == 32) {
			sum = 0xc6ef3720L;// sum初始值
		} else if (times == 16) {
			sum = 0xe3779b90L;
		} else {
			sum = delta * times;
		}

		// Rounds run in reverse order: z is undone before y with the sum encrypt used last, then
		// sum steps back by delta.
		for (int i = 0; i < times; i++) {
			z = z - (Long.valueOf(truncateBinStr(
					Long.toBinaryString(Long.valueOf(truncateBinStr(Long.toBinaryString((y << 4)), 32),2) + c), 32),
					2)
					^ Long.valueOf(truncateBinStr(Long.toBinaryString(y + sum), 32),2)
					^ Long.valueOf(truncateBinStr(
							Long.toBinaryString(Long.valueOf(truncateBinStr(Long.toBinaryString((y >> 5)), 32),2) + d),
							32), 2));
			// The subtraction can go negative; truncateBinStr keeps the low 32 bits of the 64-bit
			// two's-complement string, so -1 becomes 0xFFFFFFFF.
			z = Long.valueOf(truncateBinStr(Long.toBinaryString(z), 32),2);

			y = y - (Long.valueOf(truncateBinStr(
					Long.toBinaryString(Long.valueOf(truncateBinStr(Long.toBinaryString((z << 4)), 32),2) + a), 32),
					2)
					^ Long.valueOf(truncateBinStr(Long.toBinaryString(z + sum), 32),2)
					^ Long.valueOf(truncateBinStr(
							Long.toBinaryString(Long.valueOf(truncateBinStr(Long.toBinaryString(z >> 5), 32),2) + b), 32),
							2));
			y = Long.valueOf(truncateBinStr(Long.toBinaryString(y), 32),2);

			sum = Long.valueOf(truncateBinStr(Long.toBinaryString(sum - delta), 32),2);
		}
		
		System.out.println(Long.toHexString(y) + Long.toHexString(z));
		String stringYZ;
		stringYZ = truncateBinStr(Long.toBinaryString(y), 32) + truncateBinStr(Long.toBinaryString(z), 32);
		for (int i = 0; i < 7; i++) {
			byteResult[i] = Integer.valueOf(stringYZ.substring(i * 8, i * 8 + 8), 2).byteValue();
		}
		byteResult[7] = Integer.valueOf(stringYZ.substring(56), 2).byteValue();
		return byteResult;
	}

	public static void main(String[] args) {
		Tea tea = new Tea();
		byte[] info = new byte[] { (byte) 0xAA, 0, 0, 0, 0, 0, 0x69, 0x13 };
		System.out.print("原数据：");
		for (byte i : info) {
			System.out.print(i + " ");
		}
		System.out.println();
		System.out.print("加密后的数据：");
		// The same key and round count must be passed to decrypt for the round trip to give back
		// info.
		byte[] secretInfo = tea.encrypt(info, KEY, 16);
		for (byte i : secretInfo) {
			System.out.println(i + " ");
		}
		System.out.println();

		byte[] decryptInfo = tea.decrypt(secretInfo, KEY, 16);
		System.out.print("解密后的数据：");
		for (byte i : decryptInfo) {
			System.out.print(i + " ");
		}
	}

	// 将字节转化为二进制形式
	public String byte2BinStr(byte b) {
		String zero8 = "00000000";
		String stringResult = null;
		// Masking with 0xff turns negative bytes into 0..255, e.g. (byte)0xAA gives "10101010"; a
		// short result such as "101" is left-padded to "00000101".
		stringResult = Integer.toBinaryString(b & 0xff);
		return zero8.substring(0, 8 - stringResult.length()) + stringResult;
	}

	/**
	 * 获得二进制数的低 length 位
	 * 
	 * @param stringBinStr
	 *            输入二进制字符串
	 * @param length
	 *            取长度
	 * @return 长度为 length 的二进制字符串
	 */
	public String truncateBinStr(String stringBinStr, int length) {
		String zero64 = "0000000000000000000000000000000000000000000000000000000000000000";
		// Input is padded to 64 characters, so it must be at most 64 long; Long.toBinaryString
		// never gives more.
		String stringResult = zero64.substring(0, zero64.length() - stringBinStr.length()) + stringBinStr;
		return stringResult.substring(stringResult.length() - length);
	}
}
