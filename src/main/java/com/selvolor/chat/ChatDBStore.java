package com.selvolor.chat;

import android.content.ContentResolver;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatDBStore {

    private static final String TAG = "ChatDBStore";
    /**
     * Cap for the total size of files under the root folder: 50 * 1024 * 1024 = 52,428,800 bytes.
     * Above it the oldest files are deleted.
     */
    private static final long MAX_VOICE_SIZE = 50 * 1024 * 1024;// 50m

    /**
     * Shared instance for the static clear(). It is created on first use with a null resolver, so
     * it can only track sizes, never read or write messages.
     */
    private static ChatDBStore mStore;
    private final ContentResolver mResolver;
    private boolean isScanned;
    private File mRootFile;
    private long mSumVoiceSize;

    public ChatDBStore(ContentResolver resolver, String rootPath) {
        mResolver = resolver;
        mRootFile = new File(rootPath);
        if (!mRootFile.exists()) {
            Log.d(TAG, "mk dir >> " + mRootFile.mkdirs());
        }
    }

    public void save(ChatMsg msg) {
        if (msg.updateCol == null) {
            Log.d(TAG, "save msg = " + msg.toString());
            msg.insert(mResolver);
        } else {
            Log.d(TAG, "update msg = " + msg.toString());
            msg.update(mResolver);
        }
        // only voice messages affect the cache size
        clear(msg.type, msg.path);
    }

    /**
     * The path argument is counted as a voice file. The first call only scans the root and adds
     * nothing, and rootPath is used only on that first call.
     */
    public static void clear(String rootPath, String path) {
        if (mStore == null) {
            mStore = new ChatDBStore(null, rootPath);
        }
        mStore.clear(ChatMsg.MSG_VOICE, path);
    }

    /**
     * Only MSG_VOICE is handled; other types are ignored. The first call scans the whole tree and
     * sets the running total. Later calls add the new file's length and trim once the cap is
     * passed.
     */
    private void clear(int type, String path) {
        switch (type) {
            case ChatMsg.MSG_VOICE:
                if (isScanned) {
                    long lastBytes = mSumVoiceSize;
                    if (path != null) {
                        // A missing file has length 0, so the total stays the same.
                        mSumVoiceSize += new File(path).length();
                    }
                    if (mSumVoiceSize > MAX_VOICE_SIZE) {
                        delete();
                    }
                    Log.d(TAG, "isScanned=true, Size=" + mSumVoiceSize + ", last=" + lastBytes);
                } else {
                    mSumVoiceSize = getSize(mRootFile);
                    Log.d(TAG, "first isScan, Size=" + mSumVoiceSize);
                    isScanned = true;
                }
                break;
        }
    }

    /**
     * Collects every file under the root and deletes the oldest first until the total drops below
     * the cap. Folders left empty are then removed. Nothing happens when there are no files.
     */
    private void delete() {
        // load files
        List<File> files = new ArrayList<>();
        List<File> directories = new ArrayList<>();
        loadFile(files, directories, mRootFile);

        // sort by last modified time, oldest first
        if (files.size() >= 1) {
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // The difference is mapped to -1, 0 or 1 rather than cast to int, because a
                    // cast of a large long difference could overflow and flip the sign.
                    long diff = f1.lastModified() - f2.lastModified();
                    if (diff > 0) {
                        return 1;
                    } else if (diff == 0) {
                        return 0;
                    }
                    return -1;
                }
            });

            deleteFile(files);

            // delete empty directories
            for (File file :
                    directories) {
                // list() returns null when the path is unreadable or not a folder, and that case
                // is treated as empty. Folders are checked parent-first, so a parent that only
                // held empty subfolders is not removed in this pass.
                String[] childArray = file.list();
                if (childArray == null || childArray.length <= 0) {
                    Log.d(TAG, "delete empty dir. > " + file.getPath());
                    file.delete();
                }
            }
        }
    }

    // delete files in order until the total size drops below the limit
    private void deleteFile(List<File> files) {
        // The total is reduced only when the delete succeeds, so a failed delete leaves it as it
        // was. The total can stay over the cap if every file is gone.
        for (File file :
                files) {
            Log.d(TAG, "delete() file > " + file.getPath());
            long beforeBytes = file.length();
            if (file.delete()) {
                mSumVoiceSize -= beforeBytes;
                if (mSumVoiceSize < MAX_VOICE_SIZE) {
                    break;
                }
            }
        }
    }

    // collect files and subfolders recursively
    private void loadFile(List<File> files, List<File> directories, File file) {
        File[] childs = file.listFiles();
        if (childs == null || childs.length < 1) {
            return;
        }

        for (File child :
                childs) {
            if (child.isFile()) {
                files.add(child);
            } else {
                directories.add(child);
                loadFile(files, directories, child);
            }
        }
    }

    /**
     * Recursive byte total of all files below the given folder. It is 0 when the folder is
     * missing, empty or unreadable.
     */
    private long getSize(File file) {
        long size = 0;
        File[] childs = file.listFiles();
        if (childs == null || childs.length < 1) {
            return size;
        }

        for (File child :
                childs) {
            if (child.isFile()) {
                size += child.length();
            } else {
                size += getSize(child);
            }
        }
        return size;
    }
}
