/*
 * Reads and writes cache files under the app storage directory, converting between JSON text and
 * objects through the injected JacksonMapper. A path can sit at the cache root or, for private
 * files, under an optional sub-directory set with setPrivateCachePath. Reads try the root first
 * and fall back to the private location. Typed reads without a field name use an empty JSON object
 * or array when the file cannot be read. String writes take an exclusive file lock, and the
 * external-storage methods fall back to the cache when no external medium is mounted.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.os.Environment;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

@Singleton
public class FileHelper {

	private static final Logger logger = new Logger(FileHelper.class);
	private Context context;
	private JacksonMapper jacksonMapper;
	private String privateCachePath;

	@Inject
	public FileHelper(Context context, JacksonMapper jacksonMapper) {
		super();
		this.context = context;
		this.jacksonMapper = jacksonMapper;
	}

	/**
	 * 设置私有文件所在的cache子目录
	 * 
	 * @param path
	 */
	public void setPrivateCachePath(String path) {
		// Until this is set, private and non-private paths resolve to the same file. Setting it to
		// null returns to that state.
		this.privateCachePath = path;
	}

	public JsonNode read(String path) throws IOException {
		return jacksonMapper.createNode(readAsString(path));
	}

	/**
	 * 读取文件，优先读取非私有存储的文件，不存在时读取私有存储的文件
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public String readAsString(String path) throws IOException {
		// Falls back to the private file only when the root file is missing. If neither file
		// exists, readFileToString throws an IOException.
		File file = getCacheFile(path, false);
		if (file.exists()) {
			return FileUtils.readFileToString(file, "UTF-8");
		} else {
			return FileUtils.readFileToString(getCacheFile(path, true), "UTF-8");
		}
	}

	public <V> V read(String path, TypeReference<V> valueTypeRef, String fieldName)
			throws JacksonMapper.JacksonException, IOException {
		// Unlike the overloads without a field name, read failures here propagate as an
		// IOException.
		return jacksonMapper.fromJson(read(path), valueTypeRef, fieldName);
	}

	public <V> V read(String path, Class<V> valueClass, String fieldName) throws JacksonMapper.JacksonException,
			IOException {
		return jacksonMapper.fromJson(read(path), valueClass, fieldName);
	}

	public <V> V read(String path, Class<V> valueClass) throws JacksonMapper.JacksonException {
		String result = null;
		try {
			result = readAsString(path);
		} catch (IOException e) {
			logger.d(e);
			// A missing or unreadable file yields the object parsed from "{}" instead of an error.
			result = "{}";
		}
		return jacksonMapper.fromJson(result, valueClass);
	}

	public <V> V read(String path, TypeReference<V> valueTypeRef) throws JacksonMapper.JacksonException {
		String s;
		try {
			s = readAsString(path);
		} catch (IOException e) {
			logger.d(e);
			Type type = valueTypeRef.getType();
			// Example: TypeReference<List<Foo>> has raw type List, which is not a Map, so "[]" is
			// parsed. TypeReference<Map<String, Foo>> and non-parameterized types get "{}".
			if (type instanceof ParameterizedType
					&& !Map.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
				// for array
				s = "[]";
			} else {
				s = "{}";
			}
		}
		return jacksonMapper.fromJson(s, valueTypeRef);
	}

	public void writeToExternalStorage(String data, String path) throws IOException {
		if (isExtStorageAvailable()) {
			FileUtils.writeStringToFile(getExternalFile(path), data, "UTF-8");
		} else {
			logger.w("Pull back to save " + path + " into application storage.");
			// Writes a non-private cache file at the same relative path. The fallback in
			// readFromExternalStorage calls readAsString, which checks that root location first.
			write(data, path, false);
		}
	}

	public String readFromExternalStorage(String path) throws IOException {
		String data;
		File file;
		if (isExtStorageAvailable() && (file = getExternalFile(path)).exists()) {
			data = FileUtils.readFileToString(file, "UTF-8");
		} else {
			logger.w("Pull back to read " + path + " from application storage.");
			data = readAsString(path);
		}
		return data;
	}

	public boolean isExtStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public void write(Object data, String path) throws IOException {
		write(data, path, true);
	}

	public void write(Object data, String path, boolean isPrivate) throws IOException {
		// A null object writes nothing and leaves any existing file as it is.
		if (data != null) {
			write(jacksonMapper.toJson(data), path, isPrivate);
		}
	}

	public void write(String data, String path, boolean isPrivate) throws IOException {
		// Null or empty strings are skipped, so an existing file is not cleared.
		if (!StringUtils.isEmpty(data)) {
			FileOutputStream fos = FileUtils.openOutputStream(getCacheFile(path, isPrivate));
			// Blocks until an exclusive lock on the whole file is held. openOutputStream has
			// already truncated the file before the lock is taken.
			final FileLock lock = fos.getChannel().lock();
			try {
				fos.write(data.getBytes("UTF-8"));
			} finally {
				lock.release();
				fos.close();
			}
		}
	}

	public boolean tryWrite(String data, String path, boolean isPrivate) throws IOException {
		// Opened for appending, so the file is emptied only once the lock is held.
		FileOutputStream fos = FileUtils.openOutputStream(getCacheFile(path, isPrivate), true);
		try {
			// tryLock returns null when another process holds the lock; in that case the file is
			// left untouched.
			if (fos.getChannel().tryLock() == null) {
				return false;
			} else {
				fos.getChannel().truncate(0);
				fos.write(data.getBytes("UTF-8"));
			}
		} catch (OverlappingFileLockException e) {
			// Another thread of this process holds the lock.
			return false;
		} finally {
			// Closing the stream also releases any lock taken on its channel.
			fos.close();
		}
		return true;
	}

	public boolean delete(String path, boolean isPrivate) {
		return FileUtils.deleteQuietly(getCacheFile(path, isPrivate));
	}

	public boolean exists(String path) {
		// Checks only the root location, not the private one that readAsString can fall back to.
		File cacheFile = getCacheFile(path, false);
		return cacheFile.exists();
	}

	/**
	 * 获取cache文件，isPrivate且已设置私有目录时位于私有目录下，否则位于cache根目录下
	 * 
	 * @param path
	 * @param isPrivate
	 * @return
	 */
	private File getCacheFile(String path, boolean isPrivate) {
		File cacheRoot = Utils.getStorageDirectory(context);
		if (isPrivate && privateCachePath != null) {
			cacheRoot = new File(cacheRoot, privateCachePath);
		}
		return new File(cacheRoot, path);
	}

	private File getExternalFile(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	public Date getFileLastModifiedTime(String path, boolean isPrivate) {
		File file = getCacheFile(path, isPrivate);
		if (file.exists()) {
			return new Date(file.lastModified());
		}
		return null;
	}
}
