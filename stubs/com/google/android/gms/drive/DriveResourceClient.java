// Stand-in for the Google Drive Android API's com.google.android.gms.drive.DriveResourceClient. It keeps
// the files in a local store, <files dir>/drive/: per item, <id>.meta (parent, dates, title, MIME type,
// description, custom properties) and <id>.data (the contents), under two built-in folders, the root
// and the app folder. Each call does its work at once and returns a finished Task.
//   a() getRootFolder, b() getAppFolder, a(folder, query) queryChildren, a(folder, changes) createFile,
//   b(folder, changes) createFolder, a(file, mode) openFile, a(contents) discardContents,
//   a(contents, changes) commitContents, a(resource) delete.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class DriveResourceClient {

    private static final String ROOT = "root";
    private static final String APP_FOLDER = "appfolder";
    private static final String META = ".meta";
    private static final String DATA = ".data";
    private static final String FIELD = "f.";
    private static final Object LOCK = new Object();

    private final File dir;

    DriveResourceClient(Context context) {
        Context app = context.getApplicationContext();
        dir = new File((app != null ? app : context).getFilesDir(), "drive");
    }

    private interface Op<T> {
        T run() throws Exception;
    }

    private static <T> Task<T> run(Op<T> op) {
        try {
            T result;
            synchronized (LOCK) {
                result = op.run();
            }
            return Tasks.forResult(result);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** getRootFolder */
    public Task<DriveFolder> a() {
        return Tasks.forResult(new DriveId(ROOT).b());
    }

    /** getAppFolder */
    public Task<DriveFolder> b() {
        return Tasks.forResult(new DriveId(APP_FOLDER).b());
    }

    /** queryChildren: the folder's items that meet the query, oldest first. */
    public Task<MetadataBuffer> a(final DriveFolder folder, final Query query) {
        return run(new Op<MetadataBuffer>() {
            @Override
            public MetadataBuffer run() throws Exception {
                final String parent = folderId(folder);
                final Map<Metadata, Long> created = new HashMap<>();
                List<Metadata> found = new ArrayList<>();
                File[] files = dir.listFiles();
                for (File f : files == null ? new File[0] : files) {
                    String name = f.getName();
                    if (!name.endsWith(META)) {
                        continue;
                    }
                    String id = name.substring(0, name.length() - META.length());
                    Properties meta = load(id);
                    if (!parent.equals(meta.getProperty("parent"))) {
                        continue;
                    }
                    Metadata metadata = metadata(id, meta);
                    if (query == null || query.matches(metadata)) {
                        found.add(metadata);
                        created.put(metadata, Long.parseLong(meta.getProperty("created", "0")));
                    }
                }
                Collections.sort(found, new Comparator<Metadata>() {
                    @Override
                    public int compare(Metadata x, Metadata y) {
                        return created.get(x).compareTo(created.get(y));
                    }
                });
                return new MetadataBuffer(found);
            }
        });
    }

    /** createFile, with empty contents. */
    public Task<DriveFile> a(final DriveFolder parent, final MetadataChangeSet changes) {
        return run(new Op<DriveFile>() {
            @Override
            public DriveFile run() throws Exception {
                if (changes != null && DriveFolder.MIME_TYPE.equals(changes.fields.get(Metadata.MIME_TYPE))) {
                    throw new IllegalArgumentException("Use createFolder to make a folder");
                }
                String id = create(parent, changes, null);
                new FileOutputStream(data(id)).close();
                return new DriveId(id).a();
            }
        });
    }

    /** createFolder */
    public Task<DriveFolder> b(final DriveFolder parent, final MetadataChangeSet changes) {
        return run(new Op<DriveFolder>() {
            @Override
            public DriveFolder run() throws Exception {
                return new DriveId(create(parent, changes, DriveFolder.MIME_TYPE)).b();
            }
        });
    }

    /** openFile in DriveFile.MODE_READ_ONLY or DriveFile.MODE_WRITE_ONLY. */
    public Task<DriveContents> a(final DriveFile file, final int mode) {
        return run(new Op<DriveContents>() {
            @Override
            public DriveContents run() throws Exception {
                if (mode != DriveFile.MODE_READ_ONLY && mode != DriveFile.MODE_WRITE_ONLY) {
                    throw new IllegalArgumentException("Unsupported open mode " + mode);
                }
                String id = file.a().id;
                if (isFolder(load(id))) {
                    throw new IllegalArgumentException(file.a() + " is a folder");
                }
                File data = data(id);
                if (!data.exists()) {
                    new FileOutputStream(data).close();
                }
                File scratch = mode == DriveFile.MODE_WRITE_ONLY
                        ? File.createTempFile(id + "-", ".tmp", dir) : null;
                return new DriveContents(file.a(), mode, data, scratch);
            }
        });
    }

    /** discardContents */
    public Task<Void> a(final DriveContents contents) {
        return run(new Op<Void>() {
            @Override
            public Void run() {
                checkOpen(contents);
                contents.close();
                if (contents.scratch != null) {
                    contents.scratch.delete();
                }
                return null;
            }
        });
    }

    /** commitContents: the written contents replace the file's, and the changes are applied. */
    public Task<Void> a(final DriveContents contents, final MetadataChangeSet changes) {
        return run(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                checkOpen(contents);
                if (contents.mode != DriveFile.MODE_WRITE_ONLY) {
                    throw new IllegalStateException("Cannot commit contents opened with MODE_READ_ONLY");
                }
                contents.close();
                String id = contents.driveId.id;
                Properties meta;
                try {
                    meta = load(id);
                } catch (IOException e) {
                    contents.scratch.delete();
                    throw e;
                }
                if (!contents.scratch.renameTo(data(id))) {
                    contents.scratch.delete();
                    throw new IOException("Cannot store the contents of " + contents.driveId);
                }
                apply(meta, changes);
                meta.setProperty("modified", String.valueOf(System.currentTimeMillis()));
                save(id, meta);
                return null;
            }
        });
    }

    /** delete: the item, and for a folder everything in it. */
    public Task<Void> a(final DriveResource resource) {
        return run(new Op<Void>() {
            @Override
            public Void run() throws Exception {
                String id = resource.a().id;
                if (ROOT.equals(id) || APP_FOLDER.equals(id)) {
                    throw new IllegalArgumentException("Cannot delete " + resource.a());
                }
                load(id);
                delete(id);
                return null;
            }
        });
    }

    private void delete(String id) throws IOException {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName();
            if (name.endsWith(META)) {
                String child = name.substring(0, name.length() - META.length());
                if (id.equals(load(child).getProperty("parent"))) {
                    delete(child);
                }
            }
        }
        data(id).delete();
        meta(id).delete();
    }

    private String create(DriveFolder parent, MetadataChangeSet changes, String mimeType) throws IOException {
        String parentId = folderId(parent);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String id = UUID.randomUUID().toString();
        String now = String.valueOf(System.currentTimeMillis());
        Properties meta = new Properties();
        meta.setProperty("parent", parentId);
        meta.setProperty("created", now);
        meta.setProperty("modified", now);
        apply(meta, changes);
        if (mimeType != null) {
            meta.setProperty(FIELD + Metadata.MIME_TYPE, mimeType);
        }
        String title = meta.getProperty(FIELD + Metadata.TITLE);
        if (title != null) {
            meta.setProperty(FIELD + Metadata.ORIGINAL_FILENAME, title);
        }
        save(id, meta);
        return id;
    }

    /** The id of an existing folder. */
    private String folderId(DriveFolder folder) throws IOException {
        String id = folder.a().id;
        if (!ROOT.equals(id) && !APP_FOLDER.equals(id) && !isFolder(load(id))) {
            throw new IllegalArgumentException(folder.a() + " is not a folder");
        }
        return id;
    }

    private static void apply(Properties meta, MetadataChangeSet changes) {
        if (changes == null) {
            return;
        }
        for (Map.Entry<String, String> e : changes.fields.entrySet()) {
            if (e.getValue() == null) {
                meta.remove(FIELD + e.getKey());
            } else {
                meta.setProperty(FIELD + e.getKey(), e.getValue());
            }
        }
        if (changes.lastViewedByMe != null) {
            meta.setProperty("lastViewedByMe", String.valueOf(changes.lastViewedByMe.getTime()));
        }
    }

    private static boolean isFolder(Properties meta) {
        return DriveFolder.MIME_TYPE.equals(meta.getProperty(FIELD + Metadata.MIME_TYPE));
    }

    private Metadata metadata(String id, Properties meta) {
        Map<String, String> fields = new HashMap<>();
        for (String key : meta.stringPropertyNames()) {
            if (key.startsWith(FIELD)) {
                fields.put(key.substring(FIELD.length()), meta.getProperty(key));
            }
        }
        return new Metadata(new DriveId(id), fields, data(id).length());
    }

    private static void checkOpen(DriveContents contents) {
        if (contents.isClosed()) {
            throw new IllegalStateException("DriveContents already committed or discarded");
        }
    }

    private File meta(String id) {
        return new File(dir, id + META);
    }

    private File data(String id) {
        return new File(dir, id + DATA);
    }

    private Properties load(String id) throws IOException {
        File f = meta(id);
        if (!f.isFile()) {
            throw new FileNotFoundException("No Drive item " + id);
        }
        Properties meta = new Properties();
        InputStream in = new FileInputStream(f);
        try {
            meta.load(in);
        } finally {
            in.close();
        }
        return meta;
    }

    private void save(String id, Properties meta) throws IOException {
        File tmp = new File(dir, id + META + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            meta.store(out, null);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(meta(id))) {
            tmp.delete();
            throw new IOException("Cannot save the metadata of " + id);
        }
    }
}
