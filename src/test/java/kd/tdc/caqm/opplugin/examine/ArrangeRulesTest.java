package kd.tdc.caqm.opplugin.examine;

import static kd.tdc.caqm.opplugin.JobWorld.errors;
import static kd.tdc.caqm.opplugin.JobWorld.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.OperationResult;
import kd.tdc.caqm.opplugin.JobWorld;
import kd.tdc.caqm.opplugin.web.examine.ArrangeBatchCheckOp;
import kd.tdc.caqm.opplugin.web.examine.ArrangePreStartOp;

/**
 * The rules of ArrangeStartValidator and ArrangeBatchCheckValidator.
 */
class ArrangeRulesTest {
    private static final String JUDGES = "请按要求填写“考核评委”。";
    private static final String BEGIN = "请确保“评价开始时间”大于当前时间。";
    private static final String DURATION = "“评价时长”须在[0,1000]之间。";

    @BeforeEach
    void load() {
        JobWorld.load("examine-world.json");
    }

    private static String check(long pageId) {
        return errors(run("caqm_arrangebatch", "check", ArrangeBatchCheckOp.class, List.of(pageId)));
    }

    @Test
    void startValidatorChecksJudgesBeginTimeDurationAndStatus() {
        // 2007: judges evaluate without examiners, begin time past, duration 1001; 2008: duration -1;
        // 2002 (1000) and 2004 (0) are in range.
        OperationResult result = run(ArrangeJobsTest.ARRANGE, "prestart", ArrangePreStartOp.class,
                List.of(2002L, 2004L, 2007L, 2008L));
        assertEquals(List.of(2002L, 2004L), result.getSuccessPkIds());
        assertEquals(String.join("|", JUDGES, BEGIN, DURATION, DURATION), errors(result));
        // An arrangement no longer waiting stops the whole operation.
        result = run(ArrangeJobsTest.ARRANGE, "prestart", ArrangePreStartOp.class, List.of(2002L, 2005L));
        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals("启动失败。单据未完成信息录入，或流程状态已发生变更。|" + JUDGES, errors(result));
    }

    @Test
    void batchCheckReportsEachRowProblemOnce() {
        // A page without rows does not end the check: 8103 after it is still checked. Both its rows
        // miss judges and reviewer and have a bad duration; each message comes once.
        assertEquals(String.join("|", "请按要求填写“考核员工”。", JUDGES, "请按要求填写“决议评委”。", BEGIN, DURATION),
                errors(run("caqm_arrangebatch", "check", ArrangeBatchCheckOp.class, List.of(8102L, 8103L))));
    }

    @Test
    void batchCheckListsArrangementsNoLongerWaiting() {
        assertEquals("“Zhang San”的单据状态已发生变更，请重新选择。", check(8104));
        assertEquals("当前页面所有员工的单据状态已变更，请重新选择。", check(8105));
        assertEquals("N1、N2、N3、N4、N5等6人的单据状态已变更，请重新选择。", check(8106));
    }
}
