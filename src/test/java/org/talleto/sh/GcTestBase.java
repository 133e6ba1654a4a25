/*
 * Base for the GC integration tests. Before each test, the dbUrl setting points at a fresh,
 * uniquely named in-memory H2 database and the filestore setting points at a JUnit temp folder,
 * both as system properties. Tests adjust more settings with set() and call start() to build the
 * application context. The helpers write rows straight into binaries, nodes and storage_events,
 * each binary with a matching 10-byte file. binaryStored checks that a binary's row and file
 * agree. After each test the context is closed and every ConstantValues property is cleared, so no
 * setting carries over to the next test.
 */
package org.talleto.sh;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.common.ConstantValues;
import org.talleto.sh.config.GcApplication;
import org.talleto.storage.db.JdbcHelper;
import org.jfrog.storage.events.DeletedBinariesEvent;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs each test on the start's context over a new in-memory database and a temp filestore.
 * Binaries are named by one character: sha1 is it 40 times, sha256 64 times; size 10.
 */
public abstract class GcTestBase {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards; its path becomes the
     * filestore setting.
     */
    @TempDir
    protected Path filestore;
    /**
     * Stays null until start(), which is why the after-each step checks it before closing.
     */
    protected AnnotationConfigApplicationContext context;

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * data survives when a test closes and restarts the context. The random UUID gives each test
     * its own database.
     */
    @BeforeEach
    void useTestStorage() {
        set(ConstantValues.dbUrl, "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        set(ConstantValues.filestoreDir, filestore.toString());
    }

    @AfterEach
    void closeAndClearSettings() {
        if (context != null) {
            context.close();
        }
        // System properties are shared by the whole JVM, so every setting is cleared, including
        // those a test set itself.
        for (ConstantValues setting : ConstantValues.values()) {
            System.clearProperty(setting.name());
        }
    }

    /**
     * Stores the value as a system property named after the setting; for example, set(gcBatchSize,
     * 2) sets the property gcBatchSize to "2".
     */
    protected static void set(ConstantValues setting, Object value) {
        System.setProperty(setting.name(), String.valueOf(value));
    }

    /**
     * Keeps the new context so the helpers can look up beans and the after-each step can close it;
     * calling it again after a close replaces the reference.
     */
    protected AnnotationConfigApplicationContext start() {
        context = GcApplication.start();
        return context;
    }

    /**
     * Collects the SHA-256s of the DeletedBinariesEvents that the context publishes from now on.
     */
    protected List<String> recordDeletedSha256s() {
        // A CopyOnWriteArrayList lets the listener add while the test reads, without extra
        // locking.
        List<String> sha256s = new CopyOnWriteArrayList<>();
        // The listener only sees events published after this call, so tests call it after seeding
        // their data.
        context.addApplicationListener(event -> {
            if (event instanceof DeletedBinariesEvent deleted) {
                sha256s.addAll(deleted.getSha256s());
            }
        });
        return sha256s;
    }

    protected <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    protected void sql(String sql, Object... params) throws SQLException {
        bean(JdbcHelper.class).update(sql, params);
    }

    protected long count(String sql, Object... params) throws SQLException {
        // getFirst reads the first column of the first row and throws on an empty result, so it is
        // meant for aggregate queries such as COUNT(*).
        return bean(JdbcHelper.class).query(sql, rs -> rs.getLong(1), params).getFirst();
    }

    protected static String sha1(char c) {
        return String.valueOf(c).repeat(40);
    }

    protected static String sha256(char c) {
        return String.valueOf(c).repeat(64);
    }

    protected void addBinary(char c) throws SQLException, IOException {
        // The third column gets the character 32 times; the size of 10 matches the ten bytes
        // written to the file below.
        sql("INSERT INTO binaries VALUES (?, ?, ?, 10)", sha1(c), sha256(c), String.valueOf(c).repeat(32));
        Path file = fileOf(c);
        // Creates the two-character prefix folder before writing the file.
        Files.createDirectories(file.getParent());
        Files.writeString(file, "0123456789");
    }

    protected void addNode(String repo, String path, char c) throws SQLException {
        // A node refers to a binary through the same checksums and size that addBinary gives it.
        sql("INSERT INTO nodes VALUES (?, ?, ?, ?, ?, 10)", repo, path, sha1(c), sha256(c), String.valueOf(c).repeat(32));
    }

    protected void addEvent(char c, long timestamp) throws SQLException {
        // Only the timestamp is chosen here; the table assigns the event id.
        sql("INSERT INTO storage_events (timestamp, type, sha1, sha256, size) VALUES (?, 'delete', ?, ?, 10)",
                timestamp, sha1(c), sha256(c));
    }

    /**
     * The binary's row and file are both there, or both gone; anything else fails.
     */
    protected boolean binaryStored(char c) throws SQLException {
        boolean row = count("SELECT COUNT(*) FROM binaries WHERE sha1 = ?", sha1(c)) == 1;
        // If the row is present but the file is gone, or the other way round, this throws instead
        // of returning either answer.
        if (row != Files.exists(fileOf(c))) {
            throw new AssertionError("row and file of " + c + " differ");
        }
        return row;
    }

    private Path fileOf(char c) {
        // Files sit under a folder named by the first two SHA-1 characters; for example, binary
        // 'a' is stored at filestore/aa/ followed by forty a's.
        return filestore.resolve(sha1(c).substring(0, 2)).resolve(sha1(c));
    }
}
