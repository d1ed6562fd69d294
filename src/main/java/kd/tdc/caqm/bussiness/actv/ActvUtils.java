package kd.tdc.caqm.bussiness.actv;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * 活动链工具：申请单的 actvchain 是经过的节点（表单编码）以 "->" 连接
 */
public final class ActvUtils {
    /** 节点分隔符 */
    public static final String SEPARATOR = "->";

    private ActvUtils() {
    }

    /**
     * 在活动链末尾追加节点；链为空时只有该节点
     *
     * @param chain 活动链
     * @param node  节点
     * @return 新的活动链
     */
    public static String addNode(String chain, String node) {
        if (chain == null || chain.isEmpty()) {
            return node;
        }
        return chain + SEPARATOR + node;
    }

    /**
     * 从活动链中删除节点
     *
     * @param chain 活动链
     * @param node  节点
     * @return 新的活动链
     */
    public static String delNode(String chain, String node) {
        return Arrays.stream(chain.split(SEPARATOR)).filter(n -> !n.equals(node))
                .collect(Collectors.joining(SEPARATOR));
    }
}
