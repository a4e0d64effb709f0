package com.renritor.db.mongodb.jobs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.renritor.db.mongodb.model.MGDataSource;
import example.ExampleHost;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

import static org.junit.jupiter.api.Assertions.*;

/** These tests join the plug-in through the example host, against a stand-in server on 127.0.0.1. */
abstract class JobsBase {

    static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();

    /** Example host arguments for the server at {@code port}, with a short server selection timeout. */
    static String[] args(int port, String... more) {
        List<String> all = new ArrayList<>(List.of("--port", String.valueOf(port), "-C", "serverSelectTimeout=2000"));
        all.addAll(List.of(more));
        return all.toArray(String[]::new);
    }

    static MGDataSource open(int port, String... more) throws Exception {
        return ExampleHost.connect(args(port, more));
    }

    /** Runs one example host line and fails when it prints an error. */
    static String ok(MGDataSource ds, String line) {
        String out = ExampleHost.run(ds, line);
        assertFalse(out.startsWith("Error:"), line + " -> " + out);
        return out;
    }

    static String error(DBPDataSourceContainer container, String line) {
        String out = ExampleHost.run(container, line);
        assertTrue(out.startsWith("Error:"), line + " -> " + out);
        return out;
    }

    /** The exception and its causes, one a line. */
    static String causes(Throwable e) {
        StringBuilder all = new StringBuilder();
        for (; e != null; e = e.getCause()) {
            all.append(e).append('\n');
        }
        return all.toString();
    }

    /** A plain driver client, to set up and check the server's data independently of the plug-in. */
    static MongoClient client(int port) {
        return MongoClients.create("mongodb://127.0.0.1:" + port + "/?serverSelectionTimeoutMS=2000");
    }

    static void close(MGDataSource ds) {
        if (ds != null) {
            ExampleHost.run(ds, "close");
        }
    }
}
