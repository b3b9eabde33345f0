/*
 * Loads a scenario JSON file and hands it to ScenarioRunner, with the runner's printed output
 * caught in memory. It returns the runner so tests can read named results from it. read lets a
 * test edit the parsed file before passing it to run(JSONObject).
 */
package kd.ai.gai.core.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.ScenarioRunner;

/** Runs a scenario file through the runner that plays the host, and fails on any failed call. */
public final class Scenarios {

    private Scenarios() {
    }

    public static ScenarioRunner run(String path) throws Exception {
        return run(read(path));
    }

    /** The scenario file, parsed, for a test to change before running it. */
    public static JSONObject read(String path) throws Exception {
        // OrderedField keeps keys in file order in the parsed object.
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    public static ScenarioRunner run(JSONObject scenario) throws Exception {
        ScenarioRunner runner = new ScenarioRunner();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        int failed = runner.run(scenario, new PrintStream(printed, true, "UTF-8"));
        // The runner's printed log becomes the failure message, so a failing call shows why it
        // failed.
        assertEquals(0, failed, printed.toString("UTF-8"));
        return runner;
    }
}
