/*
 * Stand-in replacing the outside library ru.seits.projects.LinearDB, which no registry serves.
 * Written from what the core's repositories call; it reads no files written by that library.
 */
package ru.seits.projects.lineardb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.zip.CRC32;

/**
 * A file record store keyed by a long id, with a long date per record.
 * <p>
 * {@code <name>.dat} is the source of truth: a header (magic, generation) followed by an
 * append-only log of entries. Each entry is {@code int payloadLength, byte kind, payload, int crc32}
 * where the CRC covers kind and payload. A PUT payload is {@code long id, long date, int version,
 * int fieldsLength, fields, record bytes}; DELETE holds an id and DELETE_BELOW an exclusive id
 * bound. Every record keeps the format version it was written with, and {@code fromBytes} gets that
 * version back.
 * <p>
 * {@code <name>.idx} is a snapshot of the in-memory index (id, date, version, position and custom
 * fields of every live record) together with the .dat generation and length it covers. It is
 * rewritten on open, on close and after compaction. On open the snapshot is loaded and only the
 * .dat entries after the covered length are replayed; without a valid snapshot the whole log is
 * replayed. Replay stops at the first torn or corrupt entry and cuts the file there, so a process
 * killed while writing loses at most the entries of the interrupted write.
 * <p>
 * {@code <name>.lck} is created and locked while the store is open and deleted on close. The .dat
 * and .idx are created by the first write, so a store that is opened and only read leaves no files.
 * <p>
 * Id, date and filter queries work on the index alone and never decode records. All public methods
 * are synchronized, so one instance may be shared by several threads.
 */
public class DB<T> {

    private static final System.Logger LOGGER = System.getLogger(DB.class.getName());

    private static final int DAT_MAGIC = 0x4C444244;
    private static final int IDX_MAGIC = 0x4C444249;
    /** Magic and generation. */
    private static final int DAT_HEADER = 12;
    /** Payload length and kind, the part of an entry in front of its payload. */
    private static final int ENTRY_HEAD = 5;
    /** Entry head plus the trailing CRC. */
    private static final int ENTRY_OVERHEAD = ENTRY_HEAD + 4;
    /** Id, date, version and fields length in front of a PUT entry's fields. */
    private static final int PUT_HEAD = 24;

    private static final byte PUT = 1;
    private static final byte DELETE = 2;
    private static final byte DELETE_BELOW = 3;

    /** The log is compacted once dead bytes exceed this and half of the file. */
    private static final long COMPACT_MIN_GARBAGE = 1L << 20;

    private final File dir;
    private final String name;
    private final int version;
    private final BiFunction<Integer, byte[], T> fromBytes;
    private final BiFunction<Integer, T, byte[]> toBytes;
    private final Function<T, Long> getId;
    private final BiConsumer<T, Long> setId;
    private final Function<T, Long> getDate;
    private final BiConsumer<T, Long> setDate;
    private final Function<Integer, Integer> fieldsSize;
    private final BiFunction<Integer, byte[], List<Object>> bytesToFields;
    private final BiFunction<Integer, List<Object>, byte[]> fieldsToBytes;
    private final BiFunction<Integer, T, List<Object>> objectToFields;

    private TreeMap<Long, Entry> index = new TreeMap<>();
    private FileChannel dat;
    private long datLength;
    private long generation;
    /** Bytes of the .dat taken by replaced records and delete entries. */
    private long garbage;
    private FileChannel lockChannel;
    private FileLock lock;

    /**
     * Position of a live record in the .dat. {@code offset} points at the record bytes, which
     * follow the entry head, the PUT head and the fields.
     */
    private record Entry(long date, int ver, long offset, int length, byte[] fields) {
        long size() {
            return ENTRY_OVERHEAD + PUT_HEAD + fields.length + length;
        }
    }

    /**
     * @param dir            folder of the store files, created on open
     * @param name           file name of the store files without extension
     * @param version        format version new records are written with
     * @param fromBytes      decodes a record written with the given version; null drops it
     * @param toBytes        encodes an object with the given version; null skips the object
     * @param getId          record key
     * @param setId          sets the key when getId gives null (max id + 1)
     * @param getDate        record date used by the date queries
     * @param setDate        sets the date when getDate gives null (now)
     * @param fieldsSize     width in bytes of the custom index fields of a version, or null
     * @param bytesToFields  decodes the custom fields, or null
     * @param fieldsToBytes  encodes the custom fields, or null
     * @param objectToFields takes the custom fields from an object, or null
     */
    public DB(File dir, String name, int version,
              BiFunction<Integer, byte[], T> fromBytes,
              BiFunction<Integer, T, byte[]> toBytes,
              Function<T, Long> getId, BiConsumer<T, Long> setId,
              Function<T, Long> getDate, BiConsumer<T, Long> setDate,
              Function<Integer, Integer> fieldsSize,
              BiFunction<Integer, byte[], List<Object>> bytesToFields,
              BiFunction<Integer, List<Object>, byte[]> fieldsToBytes,
              BiFunction<Integer, T, List<Object>> objectToFields) {
        this.dir = dir;
        this.name = name;
        this.version = version;
        this.fromBytes = fromBytes;
        this.toBytes = toBytes;
        this.getId = getId;
        this.setId = setId;
        this.getDate = getDate;
        this.setDate = setDate;
        this.fieldsSize = fieldsSize;
        this.bytesToFields = bytesToFields;
        this.fieldsToBytes = fieldsToBytes;
        this.objectToFields = objectToFields;
    }

    /**
     * Opens the store, creating the folder and the lock file when missing. Does nothing when
     * already open.
     *
     * @throws IOException when the lock is held by another holder or the files cannot be read
     */
    public synchronized void open() throws IOException {
        if (lock != null) {
            return;
        }
        Files.createDirectories(dir.toPath());
        lockChannel = FileChannel.open(path(".lck"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            lock = lockChannel.tryLock();
        } catch (OverlappingFileLockException e) {
            lock = null;
        }
        if (lock == null) {
            lockChannel.close();
            lockChannel = null;
            throw new IOException("db in use: " + path(".lck"));
        }
        try {
            index = new TreeMap<>();
            garbage = 0;
            datLength = 0;
            if (Files.exists(path(".dat"))) {
                dat = FileChannel.open(path(".dat"), StandardOpenOption.READ, StandardOpenOption.WRITE);
                load();
            }
        } catch (IOException | RuntimeException e) {
            release();
            throw e;
        }
    }

    /**
     * Writes the index snapshot (when the store has files) and closes the store, releasing and
     * deleting the lock file. Does nothing when not open. The store can be opened again afterwards.
     */
    public synchronized void close() {
        if (lock == null) {
            return;
        }
        try {
            if (dat != null) {
                dat.force(true);
                writeIndex();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            release();
        }
    }

    /**
     * Closes the store and deletes its files.
     */
    public synchronized void removeDB() {
        close();
        try {
            for (String ext : List.of(".dat", ".idx", ".dat.tmp", ".idx.tmp", ".lck")) {
                Files.deleteIfExists(path(ext));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the largest stored id, 0 when the store is empty
     */
    public synchronized long getMaxId() {
        checkOpen();
        return index.isEmpty() ? 0L : index.lastKey();
    }

    public synchronized int getCount() {
        checkOpen();
        return index.size();
    }

    /**
     * @return all records in id order; records that do not decode are left out
     */
    public synchronized List<T> getAll() {
        checkOpen();
        return decodeAll(index);
    }

    public synchronized Optional<T> findById(long id) {
        checkOpen();
        Entry entry = index.get(id);
        return entry != null ? Optional.ofNullable(decode(id, entry)) : Optional.empty();
    }

    public synchronized List<Long> getIdsAll() {
        checkOpen();
        return new ArrayList<>(index.keySet());
    }

    /**
     * @return records with {@code from <= id < toExclusive}, in id order
     */
    public synchronized List<T> findByIdInRange(long from, long toExclusive) {
        checkOpen();
        return decodeAll(idRange(from, toExclusive));
    }

    /**
     * @return ids with {@code from <= id < toExclusive}, ascending
     */
    public synchronized List<Long> findIdsByIdInRange(long from, long toExclusive) {
        checkOpen();
        return new ArrayList<>(idRange(from, toExclusive).keySet());
    }

    /**
     * @return records with {@code from <= date < toExclusive}, in id order
     */
    public synchronized List<T> findByDateInRange(long from, long toExclusive) {
        checkOpen();
        return decodeAll(dateRange(from, toExclusive));
    }

    /**
     * @return ids of records with {@code from <= date < toExclusive}, ascending
     */
    public synchronized List<Long> findIdsByDateInRange(long from, long toExclusive) {
        checkOpen();
        return new ArrayList<>(dateRange(from, toExclusive).keySet());
    }

    /**
     * Tests every record's index data without decoding the record. The predicate gets the
     * record's format version and the list {@code [id (Long), date (Long), custom fields...]}.
     *
     * @return ids of the matching records, ascending
     */
    public synchronized List<Long> findIdsByFilter(BiPredicate<Integer, List<Object>> filter) {
        checkOpen();
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, Entry> e : index.entrySet()) {
            Entry entry = e.getValue();
            List<Object> values = new ArrayList<>();
            values.add(e.getKey());
            values.add(entry.date());
            if (bytesToFields != null && entry.fields().length > 0) {
                values.addAll(bytesToFields.apply(entry.ver(), entry.fields()));
            }
            if (filter.test(entry.ver(), values)) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /**
     * Inserts or replaces the objects by id, written with the current format version. An object
     * with a null id gets max id + 1, one with a null date gets now. Objects for which
     * {@code toBytes} gives null are skipped. The batch is written with one write; the given list
     * is not changed.
     */
    public synchronized void save(List<T> objects) {
        checkOpen();
        if (objects.isEmpty()) {
            return;
        }
        try {
            // Before the batch, whose record positions count from the current end of the log.
            createFiles();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TreeMap<Long, Entry> written = new TreeMap<>();
        long batchGarbage = 0;
        long nextId = getMaxId();
        for (T obj : objects) {
            Long id = getId.apply(obj);
            if (id == null) {
                id = ++nextId;
                setId.accept(obj, id);
            }
            nextId = Math.max(nextId, id);
            Long date = getDate.apply(obj);
            if (date == null) {
                date = System.currentTimeMillis();
                setDate.accept(obj, date);
            }
            byte[] data = toBytes.apply(version, obj);
            if (data == null) {
                continue;
            }
            byte[] fields = fieldsOf(obj);
            long start = datLength + out.size();
            out.writeBytes(putEntry(id, date, version, fields, data));
            // A later object with the same id in the batch replaces the earlier one.
            Entry replaced = written.put(id, new Entry(date, version, start + ENTRY_HEAD + PUT_HEAD + fields.length, data.length, fields));
            if (replaced != null) {
                batchGarbage += replaced.size();
            }
        }
        if (written.isEmpty()) {
            return;
        }
        try {
            append(out.toByteArray());
            garbage += batchGarbage;
            written.forEach(this::putIndex);
            compactIfNeeded();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Deletes the record with the given id; an unknown id is ignored.
     */
    public synchronized void delete(long id) throws IOException {
        checkOpen();
        if (!index.containsKey(id)) {
            return;
        }
        append(entry(DELETE, ByteBuffer.allocate(8).putLong(id).array()));
        applyDelete(id);
        compactIfNeeded();
    }

    /**
     * Deletes every record with an id strictly below {@code bound}.
     */
    public synchronized void deleteByIdLessThen(long bound) throws IOException {
        checkOpen();
        if (index.headMap(bound, false).isEmpty()) {
            return;
        }
        append(entry(DELETE_BELOW, ByteBuffer.allocate(8).putLong(bound).array()));
        applyDeleteBelow(bound);
        compactIfNeeded();
    }

    private Path path(String extension) {
        return dir.toPath().resolve(name + extension);
    }

    private void checkOpen() {
        if (lock == null) {
            throw new IllegalStateException("db is not open: " + path(".dat"));
        }
    }

    /**
     * Closes the files and deletes the lock file. Problems are only logged, since the store is left
     * closed either way.
     */
    private void release() {
        try {
            if (dat != null) {
                dat.close();
            }
        } catch (IOException e) {
            LOGGER.log(System.Logger.Level.WARNING, "error closing " + path(".dat"), e);
        }
        dat = null;
        index = new TreeMap<>();
        try {
            if (lock != null) {
                lock.release();
            }
            if (lockChannel != null) {
                lockChannel.close();
            }
            Files.deleteIfExists(path(".lck"));
        } catch (IOException e) {
            LOGGER.log(System.Logger.Level.WARNING, "error releasing " + path(".lck"), e);
        }
        lock = null;
        lockChannel = null;
    }

    /**
     * Builds the index from the snapshot and the log entries after it, cuts a torn tail, then
     * compacts or writes a fresh snapshot.
     */
    private void load() throws IOException {
        index = new TreeMap<>();
        garbage = 0;
        long size = dat.size();
        if (size < DAT_HEADER) {
            // Killed before its header was complete.
            startLog();
            size = DAT_HEADER;
        } else {
            ByteBuffer header = readAt(0, DAT_HEADER);
            if (header.getInt() != DAT_MAGIC) {
                throw new IOException("not a store file: " + path(".dat"));
            }
            generation = header.getLong();
        }
        long position = readIndex(size);
        while (position + ENTRY_OVERHEAD <= size) {
            ByteBuffer head = readAt(position, ENTRY_HEAD);
            int payloadLength = head.getInt();
            byte kind = head.get();
            if (payloadLength < 0 || position + ENTRY_OVERHEAD + payloadLength > size) {
                break;
            }
            ByteBuffer body = readAt(position + ENTRY_HEAD, payloadLength + 4);
            byte[] payload = new byte[payloadLength];
            body.get(payload);
            if (crc(kind, payload) != body.getInt() || !replay(kind, payload, position)) {
                break;
            }
            position += ENTRY_OVERHEAD + payloadLength;
        }
        datLength = position;
        if (position < size) {
            dat.truncate(position);
        }
        if (!compactIfNeeded()) {
            writeIndex();
        }
    }

    /**
     * Applies one log entry read at {@code position}.
     *
     * @return false for an entry that does not parse, which ends the replay there
     */
    private boolean replay(byte kind, byte[] payload, long position) {
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        switch (kind) {
            case PUT -> {
                if (payload.length < PUT_HEAD) {
                    return false;
                }
                long id = buffer.getLong();
                long date = buffer.getLong();
                int ver = buffer.getInt();
                int fieldsLength = buffer.getInt();
                if (fieldsLength < 0 || fieldsLength > payload.length - PUT_HEAD) {
                    return false;
                }
                byte[] fields = Arrays.copyOfRange(payload, PUT_HEAD, PUT_HEAD + fieldsLength);
                putIndex(id, new Entry(date, ver, position + ENTRY_HEAD + PUT_HEAD + fieldsLength,
                        payload.length - PUT_HEAD - fieldsLength, fields));
            }
            case DELETE, DELETE_BELOW -> {
                if (payload.length != 8) {
                    return false;
                }
                if (kind == DELETE) {
                    applyDelete(buffer.getLong());
                } else {
                    applyDeleteBelow(buffer.getLong());
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void putIndex(long id, Entry entry) {
        Entry replaced = index.put(id, entry);
        if (replaced != null) {
            garbage += replaced.size();
        }
    }

    private void applyDelete(long id) {
        Entry removed = index.remove(id);
        if (removed != null) {
            garbage += removed.size();
        }
        garbage += ENTRY_OVERHEAD + 8;
    }

    private void applyDeleteBelow(long bound) {
        Map<Long, Entry> head = index.headMap(bound, false);
        for (Entry removed : head.values()) {
            garbage += removed.size();
        }
        head.clear();
        garbage += ENTRY_OVERHEAD + 8;
    }

    /**
     * Loads the .idx snapshot when it is intact and belongs to the current .dat.
     *
     * @return the .dat position from which the log must still be replayed
     */
    private long readIndex(long datSize) {
        Path idx = path(".idx");
        try {
            if (!Files.exists(idx)) {
                return DAT_HEADER;
            }
            byte[] bytes = Files.readAllBytes(idx);
            if (bytes.length < 4 || crc32(bytes, bytes.length - 4) != ByteBuffer.wrap(bytes, bytes.length - 4, 4).getInt()) {
                return DAT_HEADER;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 0, bytes.length - 4));
            if (in.readInt() != IDX_MAGIC || in.readLong() != generation) {
                return DAT_HEADER;
            }
            long covered = in.readLong();
            long snapshotGarbage = in.readLong();
            int count = in.readInt();
            if (covered < DAT_HEADER || covered > datSize) {
                return DAT_HEADER;
            }
            TreeMap<Long, Entry> loaded = new TreeMap<>();
            for (int i = 0; i < count; i++) {
                long id = in.readLong();
                long date = in.readLong();
                int ver = in.readInt();
                long offset = in.readLong();
                int length = in.readInt();
                byte[] fields = in.readNBytes(in.readInt());
                if (offset + length > covered) {
                    return DAT_HEADER;
                }
                loaded.put(id, new Entry(date, ver, offset, length, fields));
            }
            index = loaded;
            garbage = snapshotGarbage;
            return covered;
        } catch (IOException | RuntimeException e) {
            // The log is the source of truth, so a bad snapshot only costs a full replay.
            LOGGER.log(System.Logger.Level.WARNING, "ignoring index " + idx, e);
            index = new TreeMap<>();
            garbage = 0;
            return DAT_HEADER;
        }
    }

    /**
     * Writes the index snapshot to a temporary file and moves it over the .idx.
     */
    private void writeIndex() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(IDX_MAGIC);
        out.writeLong(generation);
        out.writeLong(datLength);
        out.writeLong(garbage);
        out.writeInt(index.size());
        for (Map.Entry<Long, Entry> e : index.entrySet()) {
            Entry entry = e.getValue();
            out.writeLong(e.getKey());
            out.writeLong(entry.date());
            out.writeInt(entry.ver());
            out.writeLong(entry.offset());
            out.writeInt(entry.length());
            out.writeInt(entry.fields().length);
            out.write(entry.fields());
        }
        out.writeInt(crc32(bytes.toByteArray(), bytes.size()));
        Path tmp = path(".idx.tmp");
        Files.write(tmp, bytes.toByteArray());
        Files.move(tmp, path(".idx"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Rewrites the .dat with only the live records once garbage dominates it. The new log is
     * written under a temporary name, synced and moved over the old one; it gets a new generation,
     * so a crash before the new snapshot is written leads to a full replay instead of stale
     * positions.
     *
     * @return whether it compacted (and wrote the snapshot)
     */
    private boolean compactIfNeeded() throws IOException {
        if (garbage < COMPACT_MIN_GARBAGE || garbage * 2 < datLength) {
            return false;
        }
        long newGeneration = ThreadLocalRandom.current().nextLong();
        TreeMap<Long, Entry> moved = new TreeMap<>();
        Path tmp = path(".dat.tmp");
        long position = DAT_HEADER;
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
            out.writeInt(DAT_MAGIC);
            out.writeLong(newGeneration);
            for (Map.Entry<Long, Entry> e : index.entrySet()) {
                Entry entry = e.getValue();
                byte[] bytes = putEntry(e.getKey(), entry.date(), entry.ver(), entry.fields(), read(entry));
                out.write(bytes);
                moved.put(e.getKey(), new Entry(entry.date(), entry.ver(),
                        position + ENTRY_HEAD + PUT_HEAD + entry.fields().length, entry.length(), entry.fields()));
                position += bytes.length;
            }
        }
        try (FileChannel channel = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
        dat.close();
        try {
            Files.move(tmp, path(".dat"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // Reopened in either case: the new log after the move, the untouched old one if it failed.
            dat = FileChannel.open(path(".dat"), StandardOpenOption.READ, StandardOpenOption.WRITE);
        }
        index = moved;
        generation = newGeneration;
        datLength = position;
        garbage = 0;
        writeIndex();
        return true;
    }

    /**
     * Writes bytes at the end of the log. On failure the log is cut back, so a partly written
     * batch cannot reappear on the next open.
     */
    private void append(byte[] bytes) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        long position = datLength;
        try {
            while (buffer.hasRemaining()) {
                position += dat.write(buffer, position);
            }
        } catch (IOException e) {
            try {
                dat.truncate(datLength);
            } catch (IOException e2) {
                e.addSuppressed(e2);
            }
            throw e;
        }
        datLength = position;
    }

    /**
     * Creates the files at the first write of a store; the .idx exists from then on.
     */
    private void createFiles() throws IOException {
        if (dat == null) {
            dat = FileChannel.open(path(".dat"), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
            startLog();
            writeIndex();
        }
    }

    /**
     * Starts an empty log: a new generation and the header.
     */
    private void startLog() throws IOException {
        dat.truncate(0);
        generation = ThreadLocalRandom.current().nextLong();
        datLength = 0;
        append(ByteBuffer.allocate(DAT_HEADER).putInt(DAT_MAGIC).putLong(generation).array());
    }

    private ByteBuffer readAt(long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (dat.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("unexpected end of " + path(".dat"));
            }
        }
        return buffer.flip();
    }

    private byte[] read(Entry entry) throws IOException {
        return readAt(entry.offset(), entry.length()).array();
    }

    /**
     * Decodes one record with the version it was written with. A record whose decoder gives null
     * or throws is reported and treated as absent, so one bad record does not hide the others.
     */
    private T decode(long id, Entry entry) {
        byte[] data;
        try {
            data = read(entry);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            return fromBytes.apply(entry.ver(), data);
        } catch (RuntimeException e) {
            LOGGER.log(System.Logger.Level.WARNING, "record " + id + " of " + path(".dat") + " does not decode", e);
            return null;
        }
    }

    private List<T> decodeAll(Map<Long, Entry> entries) {
        List<T> result = new ArrayList<>();
        entries.forEach((id, entry) -> {
            T obj = decode(id, entry);
            if (obj != null) {
                result.add(obj);
            }
        });
        return result;
    }

    private Map<Long, Entry> idRange(long from, long toExclusive) {
        return from < toExclusive ? index.subMap(from, true, toExclusive, false) : Map.of();
    }

    private Map<Long, Entry> dateRange(long from, long toExclusive) {
        TreeMap<Long, Entry> result = new TreeMap<>();
        index.forEach((id, entry) -> {
            if (entry.date() >= from && entry.date() < toExclusive) {
                result.put(id, entry);
            }
        });
        return result;
    }

    /**
     * The custom index fields of an object; they must be exactly {@code fieldsSize(version)} bytes
     * wide. Empty when the store has no custom fields.
     */
    private byte[] fieldsOf(T obj) {
        if (objectToFields == null || fieldsToBytes == null) {
            return new byte[0];
        }
        byte[] fields = fieldsToBytes.apply(version, objectToFields.apply(version, obj));
        if (fields == null || (fieldsSize != null && fields.length != fieldsSize.apply(version))) {
            throw new IllegalArgumentException("index fields of " + obj + " do not have the size of version " + version);
        }
        return fields;
    }

    private static byte[] putEntry(long id, long date, int ver, byte[] fields, byte[] data) {
        return entry(PUT, ByteBuffer.allocate(PUT_HEAD + fields.length + data.length)
                .putLong(id).putLong(date).putInt(ver).putInt(fields.length).put(fields).put(data).array());
    }

    private static byte[] entry(byte kind, byte[] payload) {
        return ByteBuffer.allocate(ENTRY_OVERHEAD + payload.length)
                .putInt(payload.length).put(kind).put(payload).putInt(crc(kind, payload)).array();
    }

    private static int crc(byte kind, byte[] payload) {
        CRC32 crc = new CRC32();
        crc.update(kind);
        crc.update(payload);
        return (int) crc.getValue();
    }

    private static int crc32(byte[] bytes, int length) {
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, length);
        return (int) crc.getValue();
    }
}
