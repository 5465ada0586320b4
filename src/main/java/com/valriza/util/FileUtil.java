/*
 * Manages one cache folder, preferring a subfolder under Android/data/com.valriza on the first
 * reported SD card. It falls back to a folder in app-internal storage when that subfolder cannot
 * be created or written. The constructor fixes sdcardPath once; getFile, readData, writeData and
 * the delete methods resolve names against it and lock on that File object, so threads sharing one
 * instance do not interleave. The static helpers hand out the app cache and files folders, the
 * latter after restricting its permissions with a chmod run on a short-lived thread.
 */
package com.valriza.util;

import android.content.Context;

import com.valriza.LogTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * 文件操作类，专门处理一些复杂的文件操作。包含文件和文件夹的删除
 *
 */
public class FileUtil {

    private File sdcardPath;

    public FileUtil(Context context, String cacheDirName) {
        try {
            List<String> sdcardList = SDUtil.getSDCardPath(context);
            // Only the first path SDUtil returns is used; an empty list throws, and the catch
            // switches to internal storage.
            String filepath = sdcardList.get(0);
            File pkgFile = new File(filepath, "Android/data/com.valriza/");
            sdcardPath = new File(pkgFile, cacheDirName);
            
            // An existing folder is kept without a writability check; only a folder that fails
            // mkdirs or canWrite right after creation falls back.
            if (sdcardPath != null && !sdcardPath.exists()) {
            	if (!sdcardPath.mkdirs()
            			|| !sdcardPath.canWrite()) {
            		sdcardPath = getInternalStorageDirectory(context, cacheDirName);
            	}
            }
        } catch (Exception e) {
        	sdcardPath = getInternalStorageDirectory(context, cacheDirName);
        } 
        
        // Construction fails loudly rather than leaving an unusable instance; for example, a null
        // internal files dir gives a null path and this exception.
        if (sdcardPath == null || sdcardPath.exists() == false)
        	throw new RuntimeException(sdcardPath + " mkdirs error");
    }
    

    /**
     * 删除文件
     */
    public void deleteFile(File f) {
        // Directories are emptied recursively before being deleted, since File.delete removes only
        // empty directories. The monitor is reentrant, so the recursive calls do not block on it.
        synchronized (sdcardPath) {
            if (f != null && f.exists()) {
                if (f.isFile()) {
                    if (!f.delete()) {
                        LogTag.warn("Delete File " + f + " failed");
                    }
                } else if (f.isDirectory()) {
                    File[] tmpFileArr = f.listFiles();
                    for (int i = 0; i < tmpFileArr.length; i++) {
                        deleteFile(tmpFileArr[i]);
                    }
                    f.delete();
                }
            }
        }
    }

    /**
     * 清空缓存
     */
    public void clearCache() {
        // Only direct children are deleted; non-empty subfolders stay, because File.delete fails
        // on them silently.
        File[] fileArr = sdcardPath.listFiles();

        if (fileArr != null) {
            for (File f : fileArr) {
                if (f != null) {
                    f.delete();
                }
            }
        }
    }

    /**
     * 删除url对应的缓存
     */
    public void deleteCache(String url) {
        if (url != null) {
            // Cache files are named by the decimal hash code of the URL string. For example, "abc"
            // hashes to 96354, giving sdcardPath/96354, and different URLs can share one name.
            String key = String.valueOf(url.hashCode());
            
            if (sdcardPath.isDirectory()) {
                File f = new File(sdcardPath, key);
                LogTag.debug("f=" + f);
                if (f != null && f.exists()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * 获取一个文件，不创建
     */
    public File getFile(String fileName) {
        return getFile(fileName, false);
    }

    /**
     * 获取一个文件，create为true时不存在则创建
     */
    public File getFile(String fileName, boolean create) {
        File ret = null;

        synchronized (sdcardPath) {
            if (fileName != null) {
                if (sdcardPath == null) {
                    LogTag.warn(sdcardPath + " is null");
                } else if (sdcardPath.isDirectory()) {
                    ret = new File(sdcardPath, fileName);
                    
                    if (create == true)
                        createFile(ret);
                }
            }
        }

        return ret;
    }

    private void createFile(File file) {
        try {
            if (file != null && file.exists() == false) {
                if (file.createNewFile() == false) {
                    LogTag.warn("Create New File " + file + " failed");
                }
            }
        } catch (IOException e) {
            LogTag.verbose("create file error: " + e);
        }
    }

    /**
     * 读取内容
     */
    public String readData(File f) {
        synchronized (sdcardPath) {
            String ret = null;

            try {
                FileInputStream fis = new FileInputStream(f);
                // The whole file is read in one call sized by available() and decoded with the
                // platform default charset; any error yields null.
                byte[] data = new byte[fis.available()];
                fis.read(data);
                fis.close();
                ret = new String(data);
            } catch (Exception e) {
                LogTag.verbose("read data error: " + e);
            }

            return ret;
        }
    }

    /**
     * 写入内容
     */
    public void writeData(String content, String fileName, boolean append) {
        synchronized (sdcardPath) {
            try {
                // If getFile returns null, FileWriter throws and the write is dropped after
                // logging.
                File dataFile = getFile(fileName, true);//创建数据文件
                //写入缓存
                FileWriter fw = new FileWriter(dataFile, append);//append为true时追加写入
                fw.write(content);
                fw.flush();
                fw.close();
            } catch (Exception e) {
                LogTag.verbose("write data error: " + e);
            }
        }
    }

	/**
	 * The app's cache folder, created when missing.
	 */
	public static File getCacheDir(Context context) {
		File dir = context.getCacheDir();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public synchronized File getFilePath() {
		return sdcardPath;
	}
	
	/**
	 * Returns null only when getFilesDir does; a failed mkdirs is not checked here but is caught
	 * by the constructor's exists test.
	 */
	private static File getInternalStorageDirectory(Context context, String dirName) {
		File file = getInternalStorageDirectory(context);
		if (file == null)
			return null;
		file = new File(file, dirName);
		file.mkdirs();
		return file;
	}

	public static File getInternalStorageDirectory(Context context) {
		File file = context.getFilesDir();
		if (file == null)
			return null;
		String path = file.getAbsolutePath();

		if (!file.exists()) {
			file.mkdirs();
		}

		// Restricts the files folder to its owner; the command's result is ignored.
		runShellScriptForWait("chmod 700 " + path);

		return file;
	}
	
    private static boolean runShellScriptForWait(String script)
			throws SecurityException {
		ShellThread shellRunner = new ShellThread(script);
		shellRunner.setDaemon(true);
		shellRunner.start();
		int count = 0;
		// Polls every 50 ms. After 20 polls, about one second, it stops waiting and interrupts the
		// thread; isSuccess is then still false unless the command finished in the meantime.
		while (!shellRunner.isReturn()) {
			if (count < 20) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				count++;
			} else {
				count++;
				break;
			}
		}
		if (count >= 20)
			shellRunner.interrupt();
		return shellRunner.isSuccess();
	}

	
	private static class ShellThread extends Thread {
		private String cmd;

		private boolean isSuccess, isReturn;

		public ShellThread(String cmd) {
			this.cmd = cmd;
		}

		public boolean isReturn() {
			return isReturn;
		}

		public boolean isSuccess() {
			return isSuccess;
		}

		@Override
		public void run() {
			try {
				Runtime r = Runtime.getRuntime();
				Process process;
				try {
					process = r.exec(cmd);

					// Success means exit code 0. An IOException from exec leaves isSuccess false,
					// and isReturn is set after either outcome, so the waiting loop stops polling.
					isSuccess = process.waitFor() == 0;

				} catch (IOException e) {
					e.printStackTrace();

				}
			} catch (InterruptedException e1) {
				isSuccess = false;
			}
			isReturn = true;
		}

	}
}
