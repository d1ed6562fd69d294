package kd.tdc.caqm.opplugin.qual;

import static kd.tdc.caqm.opplugin.JobWorld.errors;
import static kd.tdc.caqm.opplugin.JobWorld.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.OperationResult;
import kd.bos.servicehelper.cache.AppCache;
import kd.tdc.caqm.opplugin.JobWorld;
import kd.tdc.caqm.opplugin.web.assessform.AssessFormSaveOp;
import kd.tdc.caqm.opplugin.web.config.CaqmConfigSaveOp;
import kd.tdc.caqm.opplugin.web.config.CerMessConfigSaveOp;

/**
 * Jobs of the settings: module config, message config and assessment form saves.
 */
class SettingsJobsTest {

    @BeforeEach
    void load() {
        JobWorld.load("qual-world.json");
    }

    /** The errors of a result as "pk:message", in order. */
    private static List<String> byPk(OperationResult result) {
        return result.getErrors().stream().map(e -> e.getPk() + ":" + e.getMessage()).collect(Collectors.toList());
    }

    @Test
    void configSaveCachesEachValueUnderItsKey() {
        OperationResult result = run("caqm_config", "save", CaqmConfigSaveOp.class, List.of(4001L, 4002L));
        assertEquals(List.of(4001L, 4002L), result.getSuccessPkIds());
        assertEquals("3", AppCache.get("caqm_config.applylimit"));
        assertEquals("5", AppCache.get("caqm_config.remindday"));
    }

    @Test
    void messConfigSaveAcceptsAComplete() {
        OperationResult result = run("caqm_messconfig", "save", CerMessConfigSaveOp.class, List.of(4101L));
        assertEquals(List.of(4101L), result.getSuccessPkIds());
        assertEquals("", errors(result));
    }

    @Test
    void messConfigNeedsPictureAndContentOfAnEnabledCard() {
        OperationResult result = run("caqm_messconfig", "save", CerMessConfigSaveOp.class, List.of(4102L, 4103L, 4104L));
        // 4104 has both cards off, so its empty picture and content pass
        assertEquals(List.of(4104L), result.getSuccessPkIds());
        assertEquals(List.of("4102:请先配置移动端自定义背景图。", "4102:PC端正文不能为空。",
                "4103:请先配置PC端自定义背景图。", "4103:移动端正文不能为空。"), byPk(result));
    }

    @Test
    void assessFormScoreRangeAndRowRules() {
        // 4201 is valid (its last row may have high = low); 4202 has low = high, a middle row with
        // no high (read as 0) and a last row with high < low; 4203 has no low bound
        OperationResult result = run("caqm_assessform", "save", AssessFormSaveOp.class, List.of(4201L, 4202L, 4203L));
        assertEquals(List.of(4201L), result.getSuccessPkIds());
        assertEquals(List.of("4202:能力素质项的最高分应大于最低分。", "4202:详细配置第1行：“最高分”需大于“最低分”。",
                "4202:详细配置第2行：“最高分”需大于等于“最低分”。", "4203:能力素质项的最高分应大于最低分。"), byPk(result));
    }

    @Test
    void assessFormOptionNeedsRowsAndListOpSkipsChecks() {
        OperationResult result = run("caqm_assessform", "save", AssessFormSaveOp.class, List.of(4205L, 4204L));
        assertEquals(List.of(4205L), result.getSuccessPkIds());
        assertEquals(List.of("4204:请添加详细配置信息。"), byPk(result));

        result = run("caqm_assessform", "save", AssessFormSaveOp.class, List.of(4202L, 4203L, 4204L), "isListOp=1");
        assertEquals(List.of(4202L, 4203L, 4204L), result.getSuccessPkIds());
    }
}
