// Stand-in of the host platform: workflow, each process instance a record of store entity wf_processinstance.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;

/**
 * Instance fields: id, businesskey, entitynumber, state ("running", "completed", "rejected",
 * "terminated", "abandoned"), approvers (user ids joined by ","), lastaction. An unknown instance id
 * is ignored.
 */
public final class WorkflowServiceHelper {
    public static final String ENTITY = "wf_processinstance";
    private static final EntityDao DAO = new EntityDao(ENTITY);

    private WorkflowServiceHelper() {
    }

    private static DynamicObject[] running(String businessKey) {
        return DAO.query("id", new QFilter("businesskey", "=", businessKey), new QFilter("state", "=", "running"));
    }

    /** The approvers of the running processes of that business key. */
    public static List<Long> getApproverByBusinessKey(String businessKey) {
        List<Long> approvers = new ArrayList<>();
        for (DynamicObject instance : running(businessKey)) {
            String ids = instance.getString("approvers");
            if (ids != null) {
                Arrays.stream(ids.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                        .forEach(s -> approvers.add(Long.valueOf(s)));
            }
        }
        return approvers;
    }

    public static boolean inProcess(String businessKey) {
        return running(businessKey).length > 0;
    }

    /** Abandons the running processes of that business key. */
    public static void abandonByBusienssKey(String businessKey) {
        setState(running(businessKey), "abandoned");
    }

    /** Ends the running processes of that business key (operation terminate_flow). */
    public static void terminateByBusinessKey(String businessKey) {
        setState(running(businessKey), "terminated");
    }

    public static void consentTask(long instanceId) {
        change(instanceId, i -> {
            i.set("state", "completed");
            i.set("lastaction", "consent");
        });
    }

    public static void rejectTask(long instanceId) {
        change(instanceId, i -> {
            i.set("state", "rejected");
            i.set("lastaction", "reject");
        });
    }

    public static void terminateProcess(long instanceId) {
        change(instanceId, i -> i.set("state", "terminated"));
    }

    public static void assignTask(long instanceId, List<Long> userIds) {
        change(instanceId, i -> {
            i.set("approvers", String.join(",", userIds.stream().map(String::valueOf).toArray(String[]::new)));
            i.set("lastaction", "assign");
        });
    }

    private static void change(long instanceId, Consumer<DynamicObject> change) {
        DynamicObject instance = DAO.queryOne("id", instanceId);
        if (instance != null) {
            change.accept(instance);
            DAO.save(instance);
        }
    }

    private static void setState(DynamicObject[] instances, String state) {
        Arrays.stream(instances).forEach(i -> i.set("state", state));
        DAO.save(instances);
    }
}
