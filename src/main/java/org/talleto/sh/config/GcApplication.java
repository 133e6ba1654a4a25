/*
 * Bean methods wire the storage services over one H2 DataSource and a shared JdbcHelper. run then
 * drives one pass: the chosen collection, the sharding balancer task, the events queue, and the
 * printed reports. The context is bound to ContextHelper before refresh and is closed when run
 * returns or throws.
 */
package org.talleto.sh.config;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.event.queue.QueueConfigurationRegistrar;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueTriggeringService;
import org.talleto.repo.trash.TrashService;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.sh.cleanup.GCService;
import org.talleto.sh.cleanup.events.EventGcMetric;
import org.talleto.sh.cleanup.events.StorageEventsService;
import org.talleto.sh.cleanup.events.StorageEventsTriggerServiceImpl;
import org.talleto.sh.cleanup.events.StorageEventsVfsItemListener;
import org.talleto.storage.StorageService;
import org.talleto.storage.db.DbService;
import org.talleto.storage.db.JdbcHelper;
import org.talleto.storage.db.event.dao.StorageEventsDao;
import org.talleto.storage.db.fs.dao.BinariesGcDao;
import org.talleto.storage.event.EventServiceBase;
import org.talleto.storage.event.StorageEventInfo;
import org.talleto.storage.fs.service.ConfigsService;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The start: one Spring context with the GC module and the storage it works on, an H2 database
 * (dbUrl) and a filestore folder (filestoreDir).
 */
@Configuration
@Import({ArtifactoryStorageHandlerGCConfig.class, StorageEventsVfsItemListener.class})
public class GcApplication {
    // Printed for any first argument other than gc or full, after which run returns 2.
    static final String USAGE = "usage: GcApplication [gc|full]  (gc: the next GC iteration, the default; full: a full GC)";

    @Bean
    DataSource dataSource() throws SQLException {
        JdbcDataSource dataSource = new JdbcDataSource();
        // The URL comes from dbUrl, which by default is an H2 file database at ./data/gc.
        dataSource.setURL(ConstantValues.dbUrl.getString());
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Runs the classpath script schema.sql on every start, before the data source is
            // returned, so beans that receive it are created only after the script has run.
            statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
        }
        return dataSource;
    }

    @Bean
    JdbcHelper jdbcHelper(DataSource dataSource) {
        // One JdbcHelper serves every DAO and service below, and it opens a new connection for
        // each statement.
        return new JdbcHelper(dataSource);
    }

    @Bean
    StorageEventsDao storageEventsDao(JdbcHelper jdbc) {
        return new StorageEventsDao(jdbc);
    }

    @Bean
    BinariesGcDao binariesGcDao(JdbcHelper jdbc) {
        return new BinariesGcDao(jdbc);
    }

    @Bean
    ConfigsService configsService(JdbcHelper jdbc) {
        return new ConfigsService(jdbc);
    }

    @Bean
    RepositoryService repositoryService(JdbcHelper jdbc) {
        return new RepositoryService(jdbc);
    }

    @Bean
    ArtifactoryBinaryService artifactoryBinaryService(JdbcHelper jdbc) {
        // ArtifactoryBinaryService and StorageService each build their own File from the same
        // filestoreDir property, so both resolve to one folder.
        return new ArtifactoryBinaryService(jdbc, new File(ConstantValues.filestoreDir.getString()));
    }

    @Bean
    TrashService trashService(JdbcHelper jdbc, ApplicationEventPublisher eventPublisher) {
        // Spring passes this context as the publisher, so events that TrashService publishes go to
        // this context's listeners.
        return new TrashService(jdbc, eventPublisher);
    }

    @Bean
    DbService dbService(DataSource dataSource) {
        return new DbService(dataSource);
    }

    @Bean
    SecurityService securityService() {
        return new SecurityService();
    }

    @Bean
    StorageService storageService() {
        return new StorageService(new File(ConstantValues.filestoreDir.getString()));
    }

    @Bean
    QueueTriggeringService queueTriggeringService(List<QueueConfigurationRegistrar> registrars,
                                                  EventServiceBase<StorageEventInfo> eventService) {
        // Spring fills the list with every QueueConfigurationRegistrar bean in the context.
        return new QueueTriggeringService(registrars, eventService);
    }

    /**
     * Creates the context, binds ContextHelper to it and refreshes it.
     */
    public static AnnotationConfigApplicationContext start() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Binding before refresh lets beans created during refresh call ContextHelper.get();
        // binding later would give them the previous value, which is null on a first start.
        ContextHelper.bind(context);
        context.register(GcApplication.class);
        context.refresh();
        return context;
    }

    public static void main(String[] args) {
        // Exits here: a storage-events trigger still waiting on its delay would keep the JVM up.
        System.exit(run(args));
    }

    /**
     * Runs the command and returns the exit code.
     */
    static int run(String... args) {
        // With no argument the command is gc; arguments after the first are ignored.
        String command = args.length == 0 ? "gc" : args[0];
        if (!command.equals("gc") && !command.equals("full")) {
            System.out.println(USAGE);
            return 2;
        }
        // try-with-resources closes the context on return and also when a GC step throws; in that
        // case the exception leaves run without an exit code.
        try (AnnotationConfigApplicationContext context = start()) {
            GCService gcService = context.getBean(GCService.class);
            // full calls forceFull and gc calls startGarbageCollect; run() and run("gc") both take
            // the second path.
            GarbageCollectorInfo report = command.equals("full") ? gcService.forceFull()
                    : gcService.startGarbageCollect();
            gcService.runShardingBalancerTask();
            // Hands pending storage events to consumers registered under JFROG_GC_INTERNAL with GC
            // cursors, after the chosen collection and the balancer task.
            context.getBean(QueueTriggeringService.class)
                    .triggerQueues(StorageEventsTriggerServiceImpl.JFROG_GC_INTERNAL, QueueCursorType.GC);
            System.out.println(report.generateGcLogReport());
            EventGcMetric events = context.getBean(EventGcMetric.class);
            System.out.printf("Events GC: %d events, %d binaries deleted (%d bytes), %d failures, %d retries exhausted,"
                            + " %d duplicates, %d squashed%n", events.getEventsCount(), events.getDeleteBinariesCount(),
                    events.getCleanedBytes(), events.getDeleteFailuresCount(), events.getRetryExhaustedCount(),
                    events.getDedupCount(), events.getSquashedCount());
            System.out.println("Pending storage events: " + context.getBean(StorageEventsService.class).getEventsCount());
        }
        // Reached only when every step finished; failures leave run as exceptions, not as codes.
        return 0;
    }
}
