/*
 * Checks a message configuration before save and treats the mobile and PC channels independently:
 * a channel is checked only when its checkbox is on. An enabled channel needs non-empty body text
 * in its content tag field. When its background option equals "4" (mobile) or "8" (PC), it also
 * needs a custom picture.
 */
package kd.tdc.caqm.opplugin.validator.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 认证消息配置保存校验
 */
public class CerMessConfigSaveValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            //移动端配置
            boolean moveCheckbox = bill.getBoolean("movecheckbox");
            String bakImageMoveRad = bill.getString("bakimagemoverad");
            String customPicMove = bill.getString("custompicmove");
            //pc端
            boolean pcCheckbox = bill.getBoolean("pccheckbox");
            String bakImagePcRad = bill.getString("bakimagepcrad");
            String customPicPc = bill.getString("custompicpc");
            // An empty custom picture is an error only when that specific background option is
            // chosen; other options need no picture.
            if (moveCheckbox && "4".equals(bakImageMoveRad) && StringUtils.isEmpty(customPicMove)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("请先配置移动端自定义背景图。", "CerMessConfigSaveValidator_3", "tdc-caqm-opplugin"));
            }
            if (pcCheckbox && "8".equals(bakImagePcRad) && StringUtils.isEmpty(customPicPc)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("请先配置PC端自定义背景图。", "CerMessConfigSaveValidator_4", "tdc-caqm-opplugin"));
            }

            // The four checks do not stop one another, so one bill can collect up to four
            // messages, for example when both channels are on with no text and no picture.
            if (moveCheckbox && StringUtils.isEmpty(bill.getString("movecontent_tag"))) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("移动端正文不能为空。", "CerMessConfigSaveValidator_1", "tdc-caqm-opplugin"));
            }
            if (pcCheckbox && StringUtils.isEmpty(bill.getString("pccontent_tag"))) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("PC端正文不能为空。", "CerMessConfigSaveValidator_2", "tdc-caqm-opplugin"));
            }
        }
    }
}
