/*
 * Adjusts the header of the arrangement import template and installs a custom row validator.
 * Before the header columns are created, four internal id columns are dropped. Eight name and
 * number columns get an asterisk combined into their label through CommUtils.appendStr, and the
 * remaining columns are renumbered.
 */
package kd.tdc.caqm.opplugin.web.examine;

import java.util.Iterator;
import java.util.List;

import kd.bos.entity.datamodel.KeyValue;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.examine.ExamArrangeImportCustomValidator;

public class ExamArrangeImportPlugin implements HREntryImportPlugin {

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        List<KeyValue> headerWriterFormats = args.getHeaderWriterFormats();
        // Removal goes through the iterator, since removing from the list inside the loop would
        // throw ConcurrentModificationException.
        Iterator<KeyValue> iterator = headerWriterFormats.iterator();
        int index = 0;
        while (iterator.hasNext()){
            KeyValue next = iterator.next();
            if("uploadentity_id".equals(next.key)
                || "arrexamerid".equals(next.key)
                || "arrresoerid".equals(next.key)
                || "arrangeentityid".equals(next.key)
                ){
                iterator.remove();
            }else {
                if(CommUtils.anyMatchStr(next.key, "empname"
                        ,"empnumber"
                        ,"cerstandname"
                        ,"cerlevelname"
                        ,"arrexamername"
                        , "arrexamernumber"
                        , "arrresoername"
                        , "arrresoernumber"
                )) {
                    next.value = CommUtils.appendStr("*", next.value.toString());
                }
                // index grows only for kept columns, so seq stays gap-free from 0. For headers
                // uploadentity_id, empname and remark, empname gets seq 0 and remark gets seq 1.
                next.seq = index;
                index++;
            }
        }

    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // 设置自定义校验器
        args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new ExamArrangeImportCustomValidator());
    }
}
