package kd.bos.service.mcserverhandler;

import java.nio.charset.StandardCharsets;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * ZooKeeper access by config URL "host:port[,host:port]/root": the hosts are used, the path and
 * query are left off.
 */
public class ZKUtils {
    private static final int SESSION_TIMEOUT = 10000;

    /**
     * Creates the node and its missing parents, or overwrites its data.
     */
    public static void setZkData(String url, String path, String data) throws Exception {
        try (ZooKeeper zk = connect(url)) {
            for (int idx = path.indexOf('/', 1); idx != -1; idx = path.indexOf('/', idx + 1)) {
                create(zk, path.substring(0, idx));
            }
            create(zk, path);
            zk.setData(path, data.getBytes(StandardCharsets.UTF_8), -1);
        }
    }

    /**
     * The node's data as UTF-8 text, or null when there is no node.
     */
    public static String getZkData(String url, String path) throws Exception {
        try (ZooKeeper zk = connect(url)) {
            byte[] data = zk.getData(path, false, null);
            return data == null ? null : new String(data, StandardCharsets.UTF_8);
        } catch (KeeperException.NoNodeException e) {
            return null;
        }
    }

    private static ZooKeeper connect(String url) throws Exception {
        return new ZooKeeper(url.split("[/?]")[0], SESSION_TIMEOUT, event -> {
        });
    }

    private static void create(ZooKeeper zk, String path) throws Exception {
        try {
            zk.create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            // created before
        }
    }
}
