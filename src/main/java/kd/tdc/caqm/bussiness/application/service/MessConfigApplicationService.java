/*
 * Reads the message configuration row for one result form.
 */
package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;

/**
 * 消息配置服务：消息配置 caqm_messconfig，每个结果单据表单一行（entitynumber），
 * PC 端：pccheckbox 启用、pccontent_tag 正文、bakimagepcrad 背景（"8" 自定义）、custompicpc 自定义背景图；
 * 移动端：movecheckbox、movecontent_tag、bakimagemoverad（"4" 自定义）、custompicmove
 */
public class MessConfigApplicationService {
    /** 消息配置 */
    public static final String ENTITY_MESSCONFIG = "caqm_messconfig";

    private final EntityDao messConfigDao = new EntityDao(ENTITY_MESSCONFIG);

    /**
     * 表单的消息配置，没有时返回 null
     *
     * @param entityNumber 结果单据的表单编码
     */
    public DynamicObject queryMessConfig(String entityNumber) {
        // Only the PC-side fields are loaded, so the mobile fields are not on the returned object.
        // If several rows share an entity number, queryFirst returns one of them.
        return messConfigDao.queryFirst("id,entitynumber,pccheckbox,pccontent_tag,bakimagepcrad,custompicpc",
                new QFilter("entitynumber", "=", entityNumber));
    }
}
