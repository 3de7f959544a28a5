// Stand-in for the Kingdee Cosmic platform: runs SQL on an in-memory H2 database holding the store's rows (t_<entity>, f<field>, fid).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class DB {
    private static final Pattern TABLE = Pattern.compile("\\bt_(\\w+)", Pattern.CASE_INSENSITIVE);

    /**
     * The route argument is not read: every call rebuilds the tables named in the SQL into a new
     * private H2 database from the same store, while on the platform the route picks which
     * database the SQL runs on.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
            Set<String> entities = new LinkedHashSet<>();
            for (Matcher m = TABLE.matcher(sql); m.find(); ) {
                entities.add(m.group(1).toLowerCase());
            }
            for (String entity : entities) {
                if (EntityMetadataCache.exists(entity)) {
                    copyTable(c, entity);
                }
            }
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, params[i] instanceof Date ? new Timestamp(((Date) params[i]).getTime()) : params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    List<String> columns = new ArrayList<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        columns.add(md.getColumnLabel(i));
                    }
                    List<Object[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[columns.size()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                    return new DataSet(columns, rows);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }

    private static void copyTable(Connection c, String entity) throws SQLException {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> names = new ArrayList<>();
        StringBuilder ddl = new StringBuilder("create table t_" + entity + " (fid " + (type.isStringPk() ? "varchar" : "bigint"));
        for (IDataEntityProperty p : type.getProperties()) {
            String col = sqlType(p);
            if (col != null && !"id".equals(p.getName())) {
                names.add(p.getName());
                ddl.append(", f").append(p.getName()).append(' ').append(col);
            }
        }
        try (Statement st = c.createStatement()) {
            st.execute(ddl.append(')').toString());
        }
        StringBuilder ins = new StringBuilder("insert into t_" + entity + " values (?");
        for (int i = 0; i < names.size(); i++) {
            ins.append(", ?");
        }
        try (PreparedStatement ps = c.prepareStatement(ins.append(')').toString())) {
            for (DynamicObject rec : DataStore.loadAll(entity)) {
                ps.setObject(1, rec.getPkValue());
                for (int i = 0; i < names.size(); i++) {
                    String n = names.get(i);
                    Object v = type.getProperties().get(n) instanceof BasedataProp ? rec.get(n + "_id") : rec.get(n);
                    ps.setObject(i + 2, v instanceof Date ? new Timestamp(((Date) v).getTime())
                            : v instanceof LocaleString ? v.toString() : v);
                }
                ps.executeUpdate();
            }
        }
    }

    private static String sqlType(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).emptyId() instanceof String ? "varchar" : "bigint";
        }
        if (!(p instanceof FieldProp)) {
            return null;
        }
        switch (((FieldProp) p).getFieldType()) {
            case "long": return "bigint";
            case "integer": return "int";
            case "decimal": return "decimal(38,10)";
            case "boolean": return "boolean";
            case "date": return "timestamp";
            default: return "varchar";
        }
    }
}
