package kd.tdc.caqm.opplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationEngine;
import kd.bos.entity.operate.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.cache.AppCache;
import kd.bos.servicehelper.store.DataStore;
import kd.bos.servicehelper.store.EntityDao;
import kd.bos.threads.ThreadPools;

/**
 * Test support: loads a world file from the test resources and runs operations through the host's
 * operation engine, as the runner does.
 */
public final class JobWorld {
    private JobWorld() {
    }

    /** Loads {@code src/test/resources/<name>}: {"user": .., "data": {..}}. */
    public static void load(String name) {
        try (InputStream in = JobWorld.class.getResourceAsStream("/" + name)) {
            JSONObject world = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            DataStore.load(world.getJSONObject("data"));
            RequestContext.get().setCurrUserId(world.getLongValue("user"));
            AppCache.clear();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs one operation with option variables given as "name=value", then waits for pool work. */
    public static OperationResult run(String entity, String opKey, Class<?> plugin, List<?> pks, String... variables) {
        OperateOption option = OperateOption.create();
        for (String variable : variables) {
            int eq = variable.indexOf('=');
            option.setVariableValue(variable.substring(0, eq), variable.substring(eq + 1));
        }
        OperationResult result = OperationEngine.execute(opKey, entity, plugin, pks.toArray(), option);
        ThreadPools.awaitAll();
        return result;
    }

    /** The stored record, or null. */
    public static DynamicObject get(String entity, long id) {
        return new EntityDao(entity).queryOne("id", id);
    }

    public static DynamicObject[] all(String entity, QFilter... filters) {
        return new EntityDao(entity).query("id", filters);
    }

    /** The messages sent with that template. */
    public static DynamicObject[] messages(String template) {
        return all("bos_message", new QFilter("template", "=", template));
    }

    /** All error messages of a result, joined by "|". */
    public static String errors(OperationResult result) {
        return result.getErrors().stream().map(OperationResult.Error::getMessage).collect(Collectors.joining("|"));
    }

    public static List<Long> ids(DynamicObject[] rows) {
        return Arrays.stream(rows).map(r -> r.getLong("id")).collect(Collectors.toList());
    }
}
