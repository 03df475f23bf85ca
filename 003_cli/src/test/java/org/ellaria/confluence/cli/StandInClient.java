package org.ellaria.confluence.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ellaria.common.cli.CliClient.ExitCode;
import org.ellaria.stubs.server.StandInWikiServer;

/**
 * Runs the client from its command line against a stand-in wiki server, keeping what it prints.
 */
class StandInClient {

    private final StandInWikiServer server;
    /** What the last run printed, standard output and error together. */
    String output;

    StandInClient(StandInWikiServer server) {
        this.server = server;
    }

    /** Runs the client with the server and the user (and the password, unless null) in front of the arguments. */
    ExitCode run(String user, String password, String... args) {
        List<String> line = new ArrayList<>(Arrays.asList("--server", "http://localhost:" + server.getPort(), "--user", user));
        if (password != null) {
            line.addAll(Arrays.asList("--password", password));
        }
        line.addAll(Arrays.asList(args));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Flushes on every println, so everything printed is in bytes before output is read.
        // Output and error share the one stream, so they keep the order they were printed in.
        PrintStream print = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        ConfluenceClient client = new ConfluenceClient();
        client.setOut(print);
        client.setErr(print);
        ExitCode code = client.doWork(line.toArray(new String[0]));
        // Replaced on every run, so it only ever holds what the last run printed.
        output = bytes.toString(StandardCharsets.UTF_8);
        return code;
    }
}
