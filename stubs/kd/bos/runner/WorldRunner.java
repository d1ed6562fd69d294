// Stand-in of the host platform: the start; runs one operation or one import on a world file.
package kd.bos.runner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.operate.OperationEngine;
import kd.bos.entity.operate.OperationResult;
import kd.bos.servicehelper.cache.AppCache;
import kd.bos.servicehelper.store.DataStore;
import kd.bos.threads.ThreadPools;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.core.EntryImportDriver;

/**
 * <pre>
 * run    &lt;world.json&gt; &lt;entity&gt; &lt;opKey&gt; &lt;PluginClass|-&gt; &lt;pk,...&gt; [name=value ...]
 * import &lt;world.json&gt; &lt;ImportPluginClass&gt; &lt;rows.json&gt;
 * </pre>
 * A world file is {@code {"user": 11, "data": {"<entity>": [{record}, ...]}, "cache": {...}}}; "run"
 * prints {@code {"result": {...}, "user": ..., "data": {...}}} (with "cache" when it holds values),
 * itself a world file. A plug-in class is fully qualified or a simple name found under
 * kd.tdc.caqm.opplugin; "-" runs the operation with no plug-in.
 */
public final class WorldRunner {
    private static final String PLUGIN_PACKAGE = "kd.tdc.caqm.opplugin";
    private static final String USAGE = "usage:\n"
            + "  run <world.json> <entity> <opKey> <PluginClass|-> <pk,...> [name=value ...]\n"
            + "  import <world.json> <ImportPluginClass> <rows.json>";

    private WorldRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 6 && "run".equals(args[0])) {
            System.out.println(JSON.toJSONString(run(args), SerializerFeature.PrettyFormat));
        } else if (args.length == 4 && "import".equals(args[0])) {
            System.out.println(JSON.toJSONString(importRows(args), SerializerFeature.PrettyFormat));
        } else {
            System.err.println(USAGE);
            System.exit(2);
        }
    }

    static JSONObject run(String[] args) throws ReflectiveOperationException {
        JSONObject world = loadWorld(args[1]);
        Class<?> pluginClass = "-".equals(args[4]) ? null : findClass(args[4]);
        // Blank items between commas are dropped, so "5,,6" gives pks 5 and 6. An item that is not
        // a whole number makes Long.valueOf throw NumberFormatException.
        Object[] pks = Arrays.stream(args[5].split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .map(Long::valueOf).toArray();
        OperateOption option = OperateOption.create();
        for (String variable : Arrays.copyOfRange(args, 6, args.length)) {
            int eq = variable.indexOf('=');
            // A variable with no equals sign, or one at position 0 (no name), is refused. Only the
            // first = splits it, so "a=b=c" sets a to "b=c".
            if (eq <= 0) {
                throw new IllegalArgumentException("option variable not in name=value form: " + variable);
            }
            option.setVariableValue(variable.substring(0, eq), variable.substring(eq + 1));
        }
        OperationResult result = OperationEngine.execute(args[3], args[2], pluginClass, pks, option);
        // Work handed to the thread pools ends before the store and cache are dumped, so their
        // writes show in the printed world.
        ThreadPools.awaitAll();

        JSONObject resultJson = new JSONObject(true);
        resultJson.put("successPkIds", result.getSuccessPkIds());
        JSONArray errors = new JSONArray();
        for (OperationResult.Error error : result.getErrors()) {
            JSONObject errorJson = new JSONObject(true);
            errorJson.put("pk", error.getPk());
            errorJson.put("level", error.getLevel());
            errorJson.put("message", error.getMessage());
            errors.add(errorJson);
        }
        resultJson.put("errors", errors);
        resultJson.put("cancelled", result.isCancelled());
        if (result.getCancelMessage() != null) {
            resultJson.put("cancelMessage", result.getCancelMessage());
        }
        JSONObject out = new JSONObject(true);
        out.put("result", resultJson);
        out.put("user", world.get("user"));
        out.put("data", DataStore.dump());
        Map<String, String> cache = AppCache.all();
        if (!cache.isEmpty()) {
            out.put("cache", cache);
        }
        return out;
    }

    static JSONObject importRows(String[] args) throws ReflectiveOperationException {
        loadWorld(args[1]);
        HREntryImportPlugin plugin = (HREntryImportPlugin) findClass(args[2]).getDeclaredConstructor().newInstance();
        JSONObject rowsFile = JSON.parseObject(read(args[3]), Feature.OrderedField);
        List<KeyValue> columns = new ArrayList<>();
        JSONArray columnsJson = rowsFile.getJSONArray("columns");
        for (int i = 0; i < columnsJson.size(); i++) {
            JSONObject column = columnsJson.getJSONObject(i);
            columns.add(new KeyValue(column.getString("key"), column.get("value"), column.getIntValue("seq")));
        }
        List<JSONObject> rows = new ArrayList<>();
        JSONArray rowsJson = rowsFile.getJSONArray("rows");
        for (int i = 0; i < rowsJson.size(); i++) {
            rows.add(rowsJson.getJSONObject(i));
        }
        String sheet = rowsFile.containsKey("sheet") ? rowsFile.getString("sheet") : "Sheet1";
        JSONObject result = EntryImportDriver.run(plugin, sheet, columns, rows);
        ThreadPools.awaitAll();
        return result;
    }

    /** Fills the store, the current user and the cache from a world file. */
    static JSONObject loadWorld(String file) {
        JSONObject world = JSON.parseObject(read(file), Feature.OrderedField);
        DataStore.load(world.containsKey("data") ? world.getJSONObject("data") : new JSONObject());
        // A world file with no "user" key makes getLongValue give 0, which becomes the current
        // user id.
        RequestContext.get().setCurrUserId(world.getLongValue("user"));
        AppCache.clear();
        if (world.containsKey("cache")) {
            world.getJSONObject("cache").forEach((k, v) -> AppCache.put(k, v == null ? null : v.toString()));
        }
        return world;
    }

    private static String read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A fully qualified class, or the class of that simple name under kd.tdc.caqm.opplugin. */
    static Class<?> findClass(String name) throws ClassNotFoundException {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        List<String> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(WorldRunner.class.getClassLoader()
                    .getResources(PLUGIN_PACKAGE.replace('.', '/')))) {
                // Only class-path directories are walked. A plug-in whose class sits in a jar is
                // not found by its simple name and needs its full name.
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path root = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(p -> p.getFileName().toString().equals(name + ".class"))
                            .map(p -> PLUGIN_PACKAGE + "." + root.relativize(p).toString()
                                    .replace(".class", "").replace('/', '.').replace('\\', '.'))
                            .forEach(found::add);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new ClassNotFoundException(name, e);
        }
        // Both zero and several matches fail. For example, classes named Foo in two subpackages
        // are both listed in the ambiguity message.
        if (found.size() != 1) {
            throw new ClassNotFoundException(name + (found.isEmpty() ? " not found under " + PLUGIN_PACKAGE
                    : " is ambiguous: " + found.stream().collect(Collectors.joining(", "))));
        }
        return Class.forName(found.get(0));
    }
}
