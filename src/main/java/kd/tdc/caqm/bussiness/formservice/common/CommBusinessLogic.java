/*
 * Fills the PC card of a result message from the form's message configuration. The configured
 * tagged text gets its placeholders replaced with bill values, then is written to the bill both
 * with its tags and with the tags stripped, along with a background image path. Each call looks
 * the configuration up anew through the service factory and keeps no state.
 */
package kd.tdc.caqm.bussiness.formservice.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.MessConfigApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerResultEnum;

/**
 * 表单公共逻辑：结果消息的 PC 卡片
 */
public final class CommBusinessLogic {
    /** PC 端背景选自定义图片 */
    private static final String PC_CUSTOM_PICTURE = "8";
    /** 申诉处理单：结果取 appealresult，其他单据取 cerresult */
    private static final String APPEAL_DEAL_BILL = "caqm_appealdealbill";

    private CommBusinessLogic() {
    }

    /**
     * 按表单的消息配置生成 PC 卡片，写入单据的 msgcontent（纯文本）、msgcontent_tag（带标签的正文）、imageurl。
     * 正文中的占位符 ${billno}、${person}、${cerstand}、${cerlevel}、${cerplan}、${result}、${enabledate}
     * 换成单据的值
     *
     * @param bill         结果单据
     * @param entityNumber 表单编码
     * @return 没有配置、PC 端未启用或正文为空时不写入，返回 false
     */
    public static boolean getAndSetPcContentTag(DynamicObject bill, String entityNumber) {
        DynamicObject config = ServiceFactory.getService(MessConfigApplicationService.class).queryMessConfig(entityNumber);
        if (config == null || !config.getBoolean("pccheckbox")) {
            return false;
        }
        String contentTag = config.getString("pccontent_tag");
        if (contentTag == null || contentTag.isEmpty()) {
            return false;
        }
        String result = bill.getString(APPEAL_DEAL_BILL.equals(entityNumber) ? "appealresult" : "cerresult");
        Date enableDate = bill.getDate("enabledate");
        // Replacement follows this insertion order, so a filled value that itself holds a later
        // placeholder, such as a bill number containing ${person}, is replaced again by the later
        // pass.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("billno", bill.getString("billno"));
        values.put("person", bill.getString("person.name"));
        values.put("cerstand", bill.getString("cerstand.name"));
        values.put("cerlevel", bill.getString("cerlevel.name"));
        values.put("cerplan", bill.getString("cerplan.name"));
        // Any result other than the pass code, including null, shows as 不通过.
        values.put("result", CerResultEnum.CER_PASS.getNumber().equals(result)
                ? ResManager.loadKDString("通过", "CommBusinessLogic_0", "tdc-caqm-bussiness")
                : ResManager.loadKDString("不通过", "CommBusinessLogic_1", "tdc-caqm-bussiness"));
        // A new formatter per call keeps the non-thread-safe SimpleDateFormat out of shared state;
        // a missing date becomes an empty string.
        values.put("enabledate", enableDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(enableDate));
        for (Map.Entry<String, String> value : values.entrySet()) {
            // A null value becomes "", so no placeholder turns into the text null; placeholders
            // not in the map stay as written.
            contentTag = contentTag.replace("${" + value.getKey() + "}", value.getValue() == null ? "" : value.getValue());
        }
        bill.set("msgcontent_tag", contentTag);
        // The pattern removes each <...> run, e.g. "<b>ok</b> now" becomes "ok now"; HTML entities
        // stay encoded.
        bill.set("msgcontent", contentTag.replaceAll("<[^>]*>", ""));
        // 背景：自定义图片，或按所选的预置背景；未选背景时没有图片
        String background = config.getString("bakimagepcrad");
        if (PC_CUSTOM_PICTURE.equals(background)) {
            bill.set("imageurl", config.getString("custompicpc"));
        } else {
            // Any other non-empty choice maps to a preset file, e.g. choice "3" gives
            // caqm/msgbg/pc_3.png.
            bill.set("imageurl", background == null || background.isEmpty() ? null : "caqm/msgbg/pc_" + background + ".png");
        }
        return true;
    }
}
