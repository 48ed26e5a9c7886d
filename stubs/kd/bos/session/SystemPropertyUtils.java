// Stand-in for the platform's per-tenant properties: one tenant here, so the JVM system property.
package kd.bos.session;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String name, String tenantId) {
        return System.getProperty(name);
    }
}
