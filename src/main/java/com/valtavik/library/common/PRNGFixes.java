package com.valtavik.library.common;

import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Works around the weak seeding of the OpenSSL random generator on Android 4.1 to 4.3 (API 16 to
 * 18): apply() feeds it device-specific seed bytes and 1024 bytes of /dev/urandom. Other releases
 * are left as they are.
 */
public final class PRNGFixes {

	/**
	 * Throws SecurityException when the generator cannot be seeded on an affected release.
	 */
	public static void apply() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		try {
			final Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
			final Method seed = nativeCrypto.getMethod("RAND_seed", byte[].class);
			seed.invoke(null, (Object) generateSeed());
			final Method loadFile = nativeCrypto.getMethod("RAND_load_file", String.class, long.class);
			final int read = (Integer) loadFile.invoke(null, "/dev/urandom", 1024L);
			if (read != 1024) {
				throw new IOException("Read " + read + " bytes of /dev/urandom instead of 1024");
			}
		} catch (final Exception e) {
			throw new SecurityException("Cannot seed the OpenSSL random generator", e);
		}
	}

	/**
	 * Seed bytes that differ between devices, processes and calls: clock readings, process and
	 * user ids, the build fingerprint and, when readable, 32 bytes of /dev/urandom.
	 */
	public static byte[] generateSeed() {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeLong(System.currentTimeMillis());
			out.writeLong(System.nanoTime());
			out.writeInt(Process.myPid());
			out.writeInt(Process.myUid());
			out.writeLong(Thread.currentThread().getId());
			if (Build.FINGERPRINT != null) {
				out.writeUTF(Build.FINGERPRINT);
			}
			final byte[] urandom = new byte[32];
			FileInputStream in = null;
			try {
				in = new FileInputStream("/dev/urandom");
				final int read = in.read(urandom);
				if (read > 0) {
					out.write(urandom, 0, read);
				}
			} catch (final IOException e) {
				// Not readable: the other bytes are used alone.
			} finally {
				IoUtils.closeQuietly(in);
			}
			out.flush();
		} catch (final IOException e) {
			throw new SecurityException("Cannot build seed bytes", e);
		}
		return bytes.toByteArray();
	}
}
