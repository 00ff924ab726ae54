/*
 * Runs at startup when the isMC switch is on. It checks that clusterName and configUrl are set,
 * copies the tenant code and fixed login settings into JVM system properties, and seeds a config
 * store with default entries for the common, mservice and web groups. getConfigType picks one of
 * three writers: ZooKeeper nodes through ZKUtils, a Nacos server through NacosUtils, or a database
 * through the config center save source. Each writer stores similar settings in its own form, then
 * reads back the value under mc.tenant.<tenant>.data, or returns null. The public handleMCLogin
 * uses that value in one of two ways: when it is empty it sets an empty system property, otherwise
 * it only test-parses it and prints the result.
 */
package kd.bos.service.mcserverhandler;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.ConfigType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.config.client.configcenter.ConfigDTO;
import kd.bos.config.client.configcenter.KConfigCenterFactory;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.resource.Resources;
import kd.bos.zk.ZKFactory;

public class MCServerHandler {
    /**
     * The first two values are matched exactly against configUrl.type; db is never read from that
     * property and is chosen only by the configUrl prefix.
     */
    private static final String CONFIG_TYPE_ZK = "zookeeper";
    private static final String CONFIG_TYPE_NACOS = "nacos";
    private static final String CONFIG_TYPE_DB = "db";

    /**
     * 如果是MC环境，则处理租户login
     *
     * @throws Exception
     */
    public static void handleMCLogin() throws Exception {
        // Everything below runs only when isMC equals true, ignoring case; any other value, or
        // none, makes this method do nothing.
        String isMCString = SystemProperties.getWithEnv("isMC");
        if ("true".equalsIgnoreCase(isMCString)) {
            // This default never reaches a store, because it is replaced just below by
            // domain.tenantCode or, when that is unset, by clusterName.
            String tenant = "mc-test";
            String clusterName = SystemProperties.getWithEnv("clusterName");
            // clusterName is required because it is both the tenant fallback and the path or group
            // key for every store write.
            if (StringUtils.isEmpty(clusterName)) {
                throw new Exception(Resources.getString("没有配置clusterName,启动终止", "MCServerHandle_0", "bos-service-core"));
            }
            // The second argument is the fallback; example: with clusterName=prod and no
            // domain.tenantCode, tenant becomes prod.
            tenant = SystemProperties.getWithEnv("domain.tenantCode", clusterName);
            // configUrl has to be set whenever isMC is true; without it the start stops here.
            String configUrl = null;
            if (StringUtils.isNotEmpty(SystemProperties.getWithEnv("configUrl"))) {
                configUrl = SystemProperties.getWithEnv("configUrl");
                // Mirrors the value into a JVM system property, so it is set there wherever
                // getWithEnv found it.
                System.setProperty("configUrl", configUrl);
            } else {
                throw new Exception(Resources.getString("没有配置configUrl,启动终止", "MCServerHandle_1", "bos-service-core"));
            }
            // Read straight from the environment under an underscore name and republished under
            // the dotted property name; left untouched when absent.
            String domainUrl = System.getenv("domain_contextUrl");
            if (StringUtils.isNotEmpty(domainUrl)) {
                System.setProperty("domain.contextUrl", domainUrl);
            }
            // These properties are set unconditionally and overwrite earlier values, while
            // clusterName is filled in only when missing.
            System.setProperty("mc.is.mcserver", "true");
            System.setProperty("domain.tenantCode", tenant);
            System.setProperty("mc.tenant.code", tenant);
            System.setProperty("tenant.code.type", "config");
            setPropertyIfEmpty("clusterName", clusterName);
            System.setProperty("mc.type", "ZK");
            System.setProperty("login.type", "YUNZHIJIA");
            System.out.println("========== Handling mc, url = " + configUrl + " ==========");
            // Seeds the chosen store and returns the tenant data entry; null means the key was
            // absent or the read-back failed.
            String dbContent = handleMCLogin(configUrl, clusterName, tenant);
            if (StringUtils.isEmpty(dbContent)) {
                // An empty value is published so the tenant data property exists even when the
                // store held nothing.
                System.setProperty(String.format("mc.tenant.%s.data", tenant), "");
            } else {
                boolean rs = false;
                try {
                    // Only a check: the parsed list of maps is discarded, and a parse failure just
                    // prints its message, so bad content never stops startup.
                    JSONUtils.cast(dbContent, ArrayList.class, HashMap.class);
                    rs = true;
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                System.out.println("========== Check tenant data result = " + rs + " ==========");
            }
        }
    }

    /**
     * Only the ZooKeeper and DB writers receive clusterName; the Nacos writer reads clusterName
     * again from the environment as its alias.
     */
    private static String handleMCLogin(String configUrl, String clusterName, String tenant) throws Exception {
        String configType = getConfigType(configUrl);
        switch (configType) {
            case CONFIG_TYPE_ZK:
                return handleMCLoginByZK(configUrl, clusterName, tenant);
            case CONFIG_TYPE_NACOS:
                return handleMCLoginByNacos(configUrl, tenant);
            case CONFIG_TYPE_DB:
                return handleMCLoginByDB(configUrl, clusterName, tenant);
            default:
                throw new Exception(String.format("Unsupported config type: %s", configType));
        }
    }

    private static String getConfigType(String configUrl) {
        // The prefix wins over configUrl.type; example: db@... yields db even if configUrl.type is
        // nacos.
        if (configUrl.startsWith("db@")) {
            return CONFIG_TYPE_DB;
        } else {
            String configType = SystemProperties.getWithEnv("configUrl.type");
            System.out.println("========== Current config type = " + configType + " ==========");
            if (StringUtils.isEmpty(configType)) {
                // With no configUrl.type, ZooKeeper is assumed; any other value, including a
                // different case such as NACOS, makes the dispatcher throw.
                return CONFIG_TYPE_ZK;
            }
            return configType;
        }
    }

    /**
     * zookeeper配置处理
     * @param zkUrl
     * @param clusterName
     * @param tenant
     * @return
     * @throws Exception
     */
    private static String handleMCLoginByZK(String zkUrl, String clusterName, String tenant) throws Exception {
        // Each default is a separate node under the cluster's common, mservice and web paths,
        // written by full path with one value per node.
        String configPath = ConfigUtils.getCommonPropertyPath(clusterName);
        ZKUtils.setZkData(zkUrl, configPath + "/SystemPropertiesNotShow", "mcdburl_ksql,mcdbdriver_ksql,");
        ZKUtils.setZkData(zkUrl, configPath + "/log.config", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration>"
                + "<appender name=\"stdot\" class=\"ch.qos.logback.core.ConsoleAppender\"><layout class=\"ch.qos.logback.classic.PatternLayout\">"
                + "<pattern>%d{HH:mm:ss} [%thread] %level %logger.%M\\(%L\\):%m%n</pattern></layout></appender>"
                + "<root level=\"INFO\"><appender-ref ref=\"stdot\" /></root></configuration>");

        // 默认添加MC租户
        String allTeant = String.format("[{\"tenantnumber\":\"%s\",\"tenantid\":\"15321599999999999\",\"tenantname\":\"MC租户\"}]", tenant);
        // The tenant list is a one-element JSON array whose tenantnumber is the tenant code;
        // example: tenant prod gives [{"tenantnumber":"prod",...}].
        ZKUtils.setZkData(zkUrl, configPath + "/mc.tenant.ids", allTeant);

        // mservice gets datasource properties plus provider and consumer entries for
        // DispatchService, while web gets only the consumer entry.
        String propPath = ConfigUtils.getAppPropertyPath(clusterName, "mservice");
        ZKUtils.setZkData(zkUrl, propPath + "/datasource.properties", "maxIdle=2\ndatasource.type=dbcp\nmaxTotal=123");

        String servicePath = ConfigUtils.getAppServicePath(clusterName, "mservice");
        ZKUtils.setZkData(zkUrl, servicePath + "/dispatch.service", "interface=kd.bos.service.DispatchService\nclass=kd.bos.service.DispatchServiceImpl");
        ZKUtils.setZkData(zkUrl, servicePath + "/DispatchService.consumer", "interface=kd.bos.service.DispatchService");

        String webPath = ConfigUtils.getAppServicePath(clusterName, "web");
        ZKUtils.setZkData(zkUrl, webPath + "/DispatchService.consumer", "interface=kd.bos.service.DispatchService");

        propPath = ConfigUtils.getAppPropertyPath(clusterName, "web");
        ZKUtils.setZkData(zkUrl, propPath + "/actionfiles.config", "/kd.eas.file.a.xml\nkd.eas.b.xml\nc.xml\nd.eas.file.xml");

        String dbKey = String.format("mc.tenant.%s.data", tenant);
        // The key is built from initRootPath, which re-reads configUrl and asks ZKFactory for its
        // root, so configUrl must still resolve at this point.
        String dbZKKey = getCommonPropPathByCluster(clusterName) + dbKey;
        String dbContent = null;
        // Writing the two tenant keys and reading the data key share one try; any Exception or
        // Error here leaves dbContent null, which the caller treats as missing data.
        try {
            String tenantConfigKey = getCommonPropPathByCluster(clusterName) + "tenant.code.type";
            ZKUtils.setZkData(zkUrl, tenantConfigKey, "config");
            String tenantKey = getCommonPropPathByCluster(clusterName) + "mc.tenant.code";
            ZKUtils.setZkData(zkUrl, tenantKey, tenant);

            dbContent = ZKUtils.getZkData(zkUrl, dbZKKey);
        } catch (Exception | Error e) {
        }
        return dbContent;
    }

    private static String handleMCLoginByNacos(String configUrl, String tenant) throws Exception {
        // Server address, namespace and credentials are parsed from configUrl, and the namespace
        // is created on the server if absent before any config is read or published.
        Properties properties = NacosUtils.getProperties(configUrl);
        NacosUtils.initNamespaces(properties);
        // The cluster name is the alias that prefixes groups when nacos.namespace.inone is true.
        String alias = SystemProperties.getWithEnv("clusterName");

        ConfigService service = NacosFactory.createConfigService(properties);
        // 写common的prop
        List<String> commonPropList = NacosUtils.getPropList(service, "prop.properties", "common", alias);
        NacosUtils.add(commonPropList, "SystemPropertiesNotShow", "mcdburl_ksql,mcdbdriver_ksql,");
        String allTeant = String.format("[{\"tenantnumber\":\"%s\",\"tenantid\":\"15321599999999999\",\"tenantname\":\"MC租户\"}]", tenant);
        NacosUtils.add(commonPropList, "mc.tenant.ids", allTeant);
        NacosUtils.add(commonPropList, "tenant.code.type", "config");
        NacosUtils.add(commonPropList, "mc.tenant.code", tenant);
        // log.config is published as its own data ID; addComplex then registers that ID in
        // complex.dataids, which must happen before prop.properties is republished so the listing
        // is included.
        NacosUtils.publishConfig(service, "log.config", "common",
                "<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\" ?><configuration><appender name=\\\"stdot\\\" class=\\\"ch"
                    + ".qos.logback.core.ConsoleAppender\\\"><layout class=\\\"ch.qos.logback.classic.PatternLayout\\\"><pattern>"
                    + "%d{HH:mm:ss} [%thread] %level %logger.%M\\\\(%L\\\\):%m%n</pattern></layout></appender><root level=\\\"INFO\\\"><appender-ref ref=\\\"stdot\\\" /></root></configuration>",
                ConfigType.getDefaultType(), alias);
        NacosUtils.addComplex(commonPropList, "log.config");
        NacosUtils.publishConfig(service, "prop.properties", "common", String.join("\n", commonPropList), ConfigType.PROPERTIES, alias);
        // 写mservice的prop、service
        List<String> mservicePropList = NacosUtils.getPropList(service, "prop.properties", "mservice", alias);
        NacosUtils.publishConfig(service, "datasource.properties", "mservice", "maxIdle=2\ndatasource.type=dbcp\nmaxTotal=123", ConfigType.PROPERTIES,
                alias);
        NacosUtils.addComplex(mservicePropList, "datasource.properties");
        NacosUtils.publishConfig(service, "prop.properties", "mservice", String.join("\n", mservicePropList), ConfigType.PROPERTIES, alias);
        // service.properties follows the same read, merge and publish pattern, with
        // dispatch.service published separately and registered as a complex data ID.
        List<String> mserviceServiceList = NacosUtils.getPropList(service, "service.properties", "mservice", alias);
        NacosUtils.add(mserviceServiceList, "DispatchService.consumer", "interface=kd.bos.service.DispatchService");
        NacosUtils.publishConfig(service, "dispatch.service", "mservice", "interface=kd.bos.service.DispatchService\nclass=kd.bos.service.DispatchServiceImpl",
                ConfigType.PROPERTIES, alias);
        NacosUtils.addComplex(mserviceServiceList, "dispatch.service");
        NacosUtils.publishConfig(service, "service.properties", "mservice", String.join("\n", mserviceServiceList), ConfigType.getDefaultType(), alias);
        // 写web的service、prop
        List<String> webServiceList = NacosUtils.getPropList(service, "service.properties", "web", alias);
        NacosUtils.add(webServiceList, "DispatchService.consumer", "interface=kd.bos.service.DispatchService");
        NacosUtils.publishConfig(service, "service.properties", "web", String.join("\n", webServiceList), ConfigType.getDefaultType(), alias);
        List<String> webPropList = NacosUtils.getPropList(service, "prop.properties", "web", alias);
        NacosUtils.publishConfig(service, "actionfiles.config", "web", "kd.eas.file.a.xml\nkd.eas.b.xml\nc.xml\nkd.eas.file.xml", ConfigType.PROPERTIES, alias);
        NacosUtils.addComplex(webPropList, "actionfiles.config");
        NacosUtils.publishConfig(service, "prop.properties", "web", String.join("\n", webPropList), ConfigType.PROPERTIES, alias);
        // 检查租户登录信息
        String dbContent = null;
        try {
            String dbKey = String.format("mc.tenant.%s.data", tenant);
            // The data entry is found by reading common prop.properties back and matching the text
            // before the first '=' exactly; the first match wins and its value is everything after
            // that '=', so mc.tenant.prod.data=a=b yields a=b.
            String propProperties = NacosUtils.getConfig(service, "prop.properties", "common", alias);
            if (StringUtils.isNotEmpty(propProperties)) {
                for (String s : propProperties.split("\n")) {
                    int idx = s.indexOf("=");
                    if (idx != -1) {
                        String dataId = s.substring(0, idx);
                        if (dbKey.equals(dataId)) {
                            dbContent = s.substring(idx + 1);
                            break;
                        }
                    }
                }
            }
        } catch (Exception | Error e) {
        }
        // The client is shut down after the lookup whether or not a value was found.
        service.shutDown();
        return dbContent;
    }

    private static String handleMCLoginByDB(String url, String clusterName, String tenant) throws Exception {
        // Each save passes one map for a group and type pair; the single props map is cleared and
        // refilled between calls.
        KConfigCenterSourceSave service = KConfigCenterFactory.getSourceForSave(kd.bos.config.client.configcenter.ConfigType.DB, url, clusterName);
        // 写common的prop
        Map<String, Object> props = new HashMap<>(8);
        props.put("SystemPropertiesNotShow", "mcdburl_ksql,mcdbdriver_ksql,");
        String allTeant = String.format("[{\"tenantnumber\":\"%s\",\"tenantid\":\"15321599999999999\",\"tenantname\":\"MC租户\"}]", tenant);
        props.put("mc.tenant.ids", allTeant);
        props.put("tenant.code.type", "config");
        props.put("mc.tenant.code", tenant);
        // Here log.config holds only a root element, not the full console appender configuration
        // written by the other two stores.
        props.put("log.config", "<root level=\"INFO\"></root>");
        service.save("common", "prop", props);
        // 写mservice的prop、service
        props.clear();
        props.put("datasource.properties", "maxIdle=2\ndatasource.type=dbcp\nmaxTotal=123");
        service.save("mservice", "prop", props);
        props.clear();
        props.put("DispatchService.consumer", "interface=kd.bos.service.DispatchService");
        props.put("dispatch.service", "interface=kd.bos.service.DispatchService\nclass=kd.bos.service.DispatchServiceImpl");
        service.save("mservice", "service", props);
        // 写web的service、prop
        props.clear();
        props.put("DispatchService.consumer", "interface=kd.bos.service.DispatchService");
        service.save("web", "service", props);
        props.clear();
        props.put("actionfiles.config", "kd.eas.file.a.xml\nkd.eas.b.xml\nc.xml\nkd.eas.file.xml");
        service.save("web", "prop", props);
        // 检查租户登录信息
        String dbContent = null;
        try {
            String dbKey = String.format("mc.tenant.%s.data", tenant);
            // The read-back scans the common prop entries for the exact data key; any failure,
            // including a null list, leaves dbContent null.
            List<ConfigDTO> data = service.getData("common", "prop");
            for (ConfigDTO dto : data) {
                if (dbKey.equals(dto.getKey())) {
                    dbContent = (String) dto.getValue();
                    break;
                }
            }
        } catch (Exception | Error e) {
        }
        return dbContent;
    }

    private static String getParam(String key, String value) {
        return String.format("%s=%s", key, value);
    }

    /**
     * Keys are appended directly after the trailing slash; example: if the root is /r/ and the
     * cluster is prod, this gives /r/prod/config/common/prop/.
     */
    private static String getCommonPropPathByCluster(String clusterName) {
        return initRootPath() + clusterName + "/config/common/prop/";
    }

    private static String initRootPath() {
        String configUrl = SystemProperties.getWithEnv("configUrl");
        return ZKFactory.getZkRootPath(configUrl);
    }

    private static void setPropertyIfEmpty(String key, String value) {
        // Only null counts as missing, so an empty string that is already present is kept.
        if (SystemProperties.getWithEnv(key) == null) {
            System.setProperty(key, value);
        }
    }
}
