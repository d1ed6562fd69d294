/*
 * Attaches the message-configuration save validator; the base onAddValidators is not called, so
 * this hook adds only that validator.
 */
package kd.tdc.caqm.opplugin.web.config;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.config.CerMessConfigSaveValidator;

/**
 * 资格证消息配置保存前校验
 *
 */
public class CerMessConfigSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CerMessConfigSaveValidator());
    }

}
