/*
 * Persists one object of type T to a private app file and reads it back by reflection. Each public
 * non-static field becomes a text line of "name:type|value". save writes the file and refreshes an
 * in-memory cached copy. load returns that cache when it exists and reads the file only otherwise.
 * Loading handles int, byte, String, double, long, boolean and float fields and leaves fields of
 * other types unset. save, copyFields and copyOf are synchronized on the instance; load is not.
 */
package ais.can;

import app2.ModuleManager;
import ais.log.Logger;
import app.tools.GlobalApp;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FileObjectStore<T> {

	String fileName;
	Class<T> type;
	/**
	 * Shared by all instances and created by the first constructor call.
	 */
	static Logger log; 
	
	public FileObjectStore(String fileName, Class<T> type) {
		super();
		this.fileName = fileName;
		this.type = type;
		cached= null;
		if (log == null) {
			log = ModuleManager.getInstance().createLogger("ObjectSaver::");
		}
	}

	StringBuffer buffer;
	/**
	 * A separate instance from the object passed to save, built through copyOf. load hands back
	 * this same object, so changes made through a loaded result change the cache.
	 */
	T cached;
	public synchronized boolean save(T data) {
		log.logInfo("Speichere Object:"+data.getClass().toString());
		if (buffer == null) {			
			buffer = new StringBuffer();
		} else {
			buffer.delete(0, (buffer.length()-1));
		}

		// The type text comes from Class.toString, for example "int" for a primitive and "class
		// java.lang.String" for String, which load matches exactly. A null field still gets a line
		// break, which leaves an empty line that load ignores because it has no colon.
		Field[] fields = data.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			try {
				Object o = fields[i].get(data);
				if (o != null) {
					if (Modifier.isStatic(fields[i].getModifiers())) {

					} else {
						buffer.append(fields[i].getName());
						buffer.append(":");
						buffer.append(fields[i].getType().toString());
						buffer.append("|");
						buffer.append(o);
					}
				}
			} catch (IllegalArgumentException e) {
				log.logDebugException("ObjectSaver Ex ", e);
			} catch (IllegalAccessException e) {
				log.logDebugException("ObjectSaver Ex ", e);
			}
			buffer.append("\r\n");
		}
		writeFile();
		if (cached == null) {
			cached = copyOf(data);
		} else {
			copyFields(data, cached);
		}
		return true;
	}
	
	private void writeFile() {
		// Nothing is written when the buffer is empty, for example when every field is null, so
		// the old file stays as it was.
		if ((fileName != null) && (buffer.length() > 0)) {
			FileOutputStream fos;
			try {
				fos = GlobalApp.appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
				fos.write(buffer.toString().getBytes());
				fos.close();
			} catch (FileNotFoundException e) {
				log.logDebugException("Save FileNotFound" ,e);
			} catch (IOException e) {
				log.logDebugException("Save IOEX" ,e);
			}
		}
	}
	
	/**
	 * Copies only non-null public instance fields, so a null in source leaves the target's value
	 * unchanged.
	 */
	public synchronized void copyFields(T source, T target) {
		if ((type == null) || (source == null) || (target == null)) {
			return;
		}
		log.logInfo("Copy Objekt:"+type.toString());
		Field[] fields = type.getFields();
		for (int i = 0; i < fields.length; i++) {
			try {
				Object o = fields[i].get(source);
				if (o != null) {
					if (Modifier.isStatic(fields[i].getModifiers())) {
						continue;
					}					
					fields[i].set(target, o);					
				}
			} catch (IllegalArgumentException e) {
				log.logDebugException("ObjectSaver Ex ", e);
			} catch (IllegalAccessException e) {
				log.logDebugException("ObjectSaver Ex ", e);
			}
		}
	}
	
	/**
	 * Needs a public no-argument constructor on type; returns null when that is missing or when
	 * source is null.
	 */
	public synchronized T copyOf(T source) {
		if ((type == null) || (source == null)) {
			return null;
		}
		T ret = null;
		try {
			ret = type.newInstance();
		} catch (IllegalAccessException e1) {
			return null;
			
		} catch (InstantiationException e1) {
			return null;
		} 
		
		copyFields(source, ret);
		return ret;
	}

	/**
	 * Once a read succeeds, the cache is set and later calls skip the file. When the file is
	 * missing, both ret and the cache stay null, so the next call tries the file again.
	 */
	public final T load() {
		if (type == null) {
			return null;
		}
		if (cached != null) {
			return cached;
		}
		FileInputStream fis;
		BufferedReader reader = null;
		T ret = null;
		try {
			fis = GlobalApp.appContext.openFileInput(fileName);
			reader = new BufferedReader(new InputStreamReader(fis));

			// The instance is created only after the file opens, so a missing file yields null
			// rather than an empty object.
			ret = type.newInstance();
			Field f = null;
			while (true) {
				String tmp = reader.readLine();
				if (tmp == null) {
					break;
				}
				
				int typeIdx = tmp.indexOf(":");
				int valIdx = tmp.indexOf("|");
				if (typeIdx != -1) {
					String field = tmp.substring(0, typeIdx);
					String typ = tmp.substring(typeIdx + 1, valIdx);
					if (tmp.length() > valIdx) {
						// The value is the text after "|"; a boolean field becomes true only for
						// the exact text "true".
						Object val = tmp.substring(valIdx + 1);
						f = type.getField(field);
						if ("int".equals(typ)) {
							val = Integer.parseInt((String) val);
						} else if ("byte".equals(typ)) {
							val = Byte.parseByte((String) val);
						} else if ("class java.lang.String".equals(typ)) {
							
						} else if ("double".equals(typ)) {
							val = Double.parseDouble((String) val);
						} else if ("long".equals(typ)) {
							val = Long.parseLong((String) val);
						} else if ("boolean".equals(typ)) {
							boolean b = false;
							if ("true".equals(val)) {
								b = true;
							}
							val = Boolean.valueOf(b);
						} else if ("float".equals(typ)) {
							val = Float.parseFloat((String) val);
						} else {
							val = null;
						}
						// An unknown type leaves val null, so that field keeps its default.
						if (val != null) {
							f.set(ret, val);
						}
					}				
				}
			}
		} catch (IllegalAccessException e) {
			log.logDebugException("GetType",e);
		} catch (InstantiationException e) {
			log.logDebugException("GetType",e);
		} catch (IllegalArgumentException e) {
			log.logDebugException("GetType",e);
		} catch (SecurityException e) {
			log.logDebugException("GetType",e);
		} catch (NoSuchFieldException e) {
			log.logDebugException("GetType",e);
		} catch (FileNotFoundException e) {
			log.logInfo("NoFile:"+fileName);
		} catch (IOException e) {
			log.logDebugException("GetType",e);
		}
		// After a caught exception, the partly filled object is still returned and a copy of it is
		// cached.
		if (cached == null) {
			cached = copyOf(ret);
		} else {
			copyFields(ret, cached);
		}
		return ret;
	}

}
