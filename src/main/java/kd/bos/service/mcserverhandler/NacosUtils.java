/*
 * Helpers for the Nacos branch of startup seeding. They parse a configUrl into client properties,
 * make sure the target namespace exists through the console HTTP API, and read or publish configs
 * under a group that may be prefixed with the cluster alias. Property files are handled as lists
 * of key=value lines: add appends a key only when it is absent, and addComplex keeps a single
 * complex.dataids line that lists extra data IDs. Callers read a list with getPropList, edit it
 * with those two methods, and publish it back joined by newlines.
 */
package kd.bos.service.mcserverhandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.ConfigType;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.encrypt.Encrypters;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

public class NacosUtils {
    /**
     * Every ${...} placeholder in these templates is replaced with literal text in initNamespaces.
     */
    private static final String NAMESPACE_QUERY = "/nacos/v1/console/namespaces";
    private static final String PARAMS = "?customNamespaceId=${namespace}&namespaceName=${namespace}" +
            "&namespaceDesc=${namespace}&username=${username}&password=${password}";
    /**
     * Timeout in milliseconds passed to each getConfig call.
     */
    private static final int TIMEOUT_DEFAULT = 1000;
    /**
     * Read once from the environment when the class loads; a missing or non-true value leaves
     * groups unprefixed.
     */
    private static final boolean NAMESPACE_IN_ONE = Boolean.parseBoolean(System.getenv("nacos.namespace.inone"));

    /**
     * 读取配置并按行拆分。
     *
     * @param service 服务
     * @param dataId  数据ID
     * @param group   组
     * @param alias   集群别名
     * @return 配置内容的各行
     */
    static List<String> getPropList(ConfigService service, String dataId, String group, String alias) throws Exception {
        List<String> propList = new ArrayList<>(32);
        String propConfig = getConfig(service, dataId, group, alias);
        if (StringUtils.isNotEmpty(propConfig)) {
            // Splits on \n only; a null or empty config yields an empty list that callers can
            // still add to.
            Collections.addAll(propList, propConfig.split("\n"));
        }
        return propList;
    }

    static String getGroup(String group, String alias) {
        // Example: with the flag on, group common and alias prod give prod_common, and prod_common
        // stays as it is instead of becoming prod_prod_common.
        String prefix = alias + "_";
        if (!NAMESPACE_IN_ONE) {
            return group;
        }
        if (group.startsWith(prefix)) {
            return group;
        }
        return prefix + group;
    }

    /**
     * 如果key存在就不更新读取的 propList
     *
     * @param propList
     * @param key
     * @param value
     */
    static void add(List<String> propList, String key, String value) {
        // Only the text before the first '=' is compared, and lines without '=' are ignored;
        // example: for key a, the line a=1 counts as present but ab=2 does not.
        boolean exists = false;
        for (String s : propList) {
            int idx = s.indexOf("=");
            if (idx != -1 && key.equals(s.substring(0, idx))) {
                exists = true;
                break;
            }
        }
        if (exists) {
            return;
        }
        propList.add(getParam(key, value));
    }

    static void addComplex(List<String> propList, String key) {
        if (StringUtils.isEmpty(key)) {
            return;
        }
        List<String> complexDataIds = new ArrayList<>(32);
        // Every complex.dataids line is removed and its comma-separated IDs collected, so several
        // such lines merge into one line appended at the end; example: complex.dataids=x, y plus
        // key z gives complex.dataids=x,y,z.
        Iterator<String> it = propList.iterator();
        while (it.hasNext()) {
            String s = it.next();
            int idx = s.indexOf("=");
            if (idx == -1) {
                continue;
            }
            if (!"complex.dataids".equals(s.substring(0, idx))) {
                continue;
            }
            for (String propKey : s.substring(idx + 1).split(",")) {
                if (!StringUtils.isEmpty(propKey.trim())) {
                    complexDataIds.add(propKey.trim());
                }
            }
            it.remove();
        }
        // The key is compared untrimmed but added trimmed.
        if (!complexDataIds.contains(key)) {
            complexDataIds.add(key.trim());
        }
        propList.add(getParam("complex.dataids", String.join(",", complexDataIds)));
    }

    static String getParam(String key, String value) {
        return String.format("%s=%s", key, value);
    }

    static void initNamespaces(Properties properties) throws Exception {
        // Nothing is sent when the namespace is already listed; otherwise one create POST is made,
        // with the password URL-encoded in the query.
        String namespace = properties.getProperty("namespace");
        List<String> namespaces = getNamespaces(properties);
        if (namespaces.contains(namespace)) {
            return;
        }
        String url = "http://" + properties.getProperty("serverAddr");
        String username = properties.getProperty("username");
        String psd = properties.getProperty("password");
        String params = PARAMS
                .replace("${namespace}", namespace)
                .replace("${username}", username)
                .replace("${password}", URLEncoder.encode(psd, StandardCharsets.UTF_8.name()));
        String real = url + NAMESPACE_QUERY + params;
        String resp = HttpClientUtils.post(real, new HashMap<>(), new HashMap<>());
        // The response is parsed as a bare boolean; anything other than true, ignoring case, is
        // treated as failure.
        boolean success = Boolean.parseBoolean(resp);
        if (!success) {
            throw new Exception("Creating namespace failed, response result:" + resp);
        }
    }

    private static List<String> getNamespaces(Properties properties) throws Exception {
        String url = "http://" + properties.getProperty("serverAddr");
        String resp = HttpClientUtils.get(url + NAMESPACE_QUERY);
        if (StringUtils.isEmpty(resp)) {
            throw new Exception("Get namespace list from nacos is empty. Please check the Nacos service.");
        }
        try {
            // Expects an object whose data array holds objects with a namespace field; only
            // JSONException is wrapped with the raw response, and other failures propagate
            // unchanged.
            JSONObject info = JSONObject.parseObject(resp);
            JSONArray namespaces = info.getJSONArray("data");
            List<String> rs = new ArrayList<>(namespaces.size());
            for (Object o : namespaces) {
                JSONObject ns = (JSONObject) o;
                rs.add(ns.getString("namespace"));
            }
            return rs;
        } catch (JSONException e) {
            throw new Exception(String.format("Get namespace list from nacos error: %s", resp), e);
        }
    }

    /**
     * Expected shape is host:port/namespace?user=...&password=..., with the password run through
     * Encrypters.decode; example: h:8848/dev?user=u&password=x yields serverAddr h:8848 and
     * namespace dev.
     */
    static Properties getProperties(String configUrl) throws Exception {
        Properties properties = new Properties();
        int addressIdx = configUrl.indexOf("?");
        if (addressIdx == -1) {
            throw new Exception("Invalid nacos url: " + configUrl);
        }
        String serverAddressAndNs = configUrl.substring(0, addressIdx);
        int nsIdx = serverAddressAndNs.indexOf("/");
        if (nsIdx == -1) {
            throw new Exception("Invalid nacos url: " + configUrl);
        }
        properties.setProperty("serverAddr", serverAddressAndNs.substring(0, nsIdx));
        // Only the first '/' splits address from namespace, so any later '/' stays in the
        // namespace.
        properties.setProperty("namespace", serverAddressAndNs.substring(nsIdx + 1, addressIdx));
        String uriQuery = configUrl.substring(addressIdx + 1);
        String[] queries = uriQuery.split("&");
        Map<String, String> params = new HashMap<>();
        for (String query : queries) {
            int idx = query.indexOf("=");
            if (idx != -1) {
                params.put(query.substring(0, idx), query.substring(idx + 1));
            }
        }
        properties.setProperty("username", params.get("user"));
        properties.setProperty("password", Encrypters.decode(params.get("password")));
        return properties;
    }

    static String getConfig(ConfigService service, String dataId, String group, String alias) throws Exception {
        // Reads and writes both resolve the group through getGroup, so they agree on the alias
        // prefix.
        return service.getConfig(dataId, NacosUtils.getGroup(group, alias), TIMEOUT_DEFAULT);
    }

    static void publishConfig(ConfigService service, String dataId, String group, String content, ConfigType type, String alias) throws Exception {
        // type.getType() supplies the format string that Nacos records for the published content.
        service.publishConfig(dataId, NacosUtils.getGroup(group, alias), content, type.getType());
    }
}
