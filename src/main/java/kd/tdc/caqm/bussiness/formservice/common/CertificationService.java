/*
 * Decides which members of one certification group have a system user. It loads the group's member
 * entry through a static DAO, and for employee members without a user of their own it asks the HR
 * person service. It keeps no state beyond the two shared service handles.
 */
package kd.tdc.caqm.bussiness.formservice.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.store.EntityDao;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;

/**
 * 认证组表单服务：认证组 caqm_cergroup 的成员分录 certcentry
 */
public final class CertificationService {
    private static final EntityDao GROUP_DAO = new EntityDao(ArrangeApplicationService.ENTITY_CER_GROUP);
    private static final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);

    private CertificationService() {
    }

    /**
     * 认证组中有系统用户的成员：成员行有用户 bosuser，或员工成员（isemp 为 "1"）的人员 employee 有用户
     *
     * @param groupId 认证组id
     * @return 成员分录行id，不为 null
     */
    public static List<Long> queryExistsBosUserIdCertificationEntityId(long groupId) {
        List<Long> memberIds = new ArrayList<>();
        DynamicObject group = GROUP_DAO.queryOne("id,certcentry", groupId);
        for (DynamicObject member : group.getDynamicObjectCollection("certcentry")) {
            // && binds tighter than ||, so a member with a non-zero bosuser counts at once, and
            // the HR lookup runs only when bosuser is 0 and isemp is "1"; e.g. bosuser 0, isemp
            // "1" and a person with one user counts, while isemp "0" with bosuser 0 never does.
            boolean hasUser = member.getLong("bosuser") != 0L || "1".equals(member.getString("isemp"))
                    && !HRPI_SERVICE.getUserIdFromPersonId(member.getLong("employee"), "person").isEmpty();
            if (hasUser) {
                memberIds.add(member.getLong("id"));
            }
        }
        return memberIds;
    }
}
