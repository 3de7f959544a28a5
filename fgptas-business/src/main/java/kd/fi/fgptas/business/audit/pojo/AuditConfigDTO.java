/*
 * Carries the id and name of a check scheme, with a toString that prints both for logging.
 */
package kd.fi.fgptas.business.audit.pojo;

/**
 * 校验方案
 */
public class AuditConfigDTO {

    private long id;

    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * For example, id 5 and name A render as AuditConfigDTO{id=5, name='A'}.
     */
    @Override
    public String toString() {
        return "AuditConfigDTO{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
