/*
 * Looks up enabled platform users by their number through a data access object bound to bos_user.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;

/**
 * 平台基础数据服务：用户（bos_user）
 */
public class BosService {
    /** 用户 */
    public static final String ENTITY_USER = "bos_user";

    private final EntityDao userDao = new EntityDao(ENTITY_USER);

    /**
     * 按工号查可用用户
     *
     * @param fields      字段
     * @param userNumbers 工号
     * @return 用户（含 id），不为 null
     */
    public DynamicObject[] getPropertyByUserNumber(String fields, List<String> userNumbers) {
        // Both filters apply together: only users whose number is in the list and whose enable
        // flag is "1" are returned, with the fields the caller asks for.
        return userDao.query(fields, new QFilter("number", "in", userNumbers), new QFilter("enable", "=", "1"));
    }
}
