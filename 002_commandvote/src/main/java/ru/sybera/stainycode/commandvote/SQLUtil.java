/*
 * Holds one JDBC connection for the plugin and runs parameterized SQL on it. Callers use execute
 * for updates and executeQuery for reads; both go through prepare, which opens the connection on
 * first use or after it was closed, so openConnection need not be called first. SQL errors are
 * printed and swallowed.
 */
package ru.sybera.stainycode.commandvote;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class SQLUtil {
    public Connection connection;
    JavaPlugin plugin;
    String file;

    public SQLUtil(JavaPlugin plugin, String file) {
        this.plugin = plugin;
        this.file = file;
    }

    /**
     * Connects by the config's backend: "mysql" with the mysql settings, otherwise the sqlite file
     * in the data folder.
     */
    public void openConnection() throws SQLException {
        FileConfiguration c = plugin.getConfig();
        if(c.getString("backend").equalsIgnoreCase("mysql")) {
            connection = DriverManager.getConnection("jdbc:mysql://" + c.getString("mysql.host") + ":" + c.getInt("mysql.port")
                    + "/" + c.getString("mysql.database"), c.getString("mysql.user"), c.getString("mysql.password"));
        } else {
            // Creates the data folder so the sqlite driver can create the file inside it.
            plugin.getDataFolder().mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), file));
        }
    }

    public void execute(String sql, Object... params) {
        // The statement closes once the update has run.
        try(PreparedStatement st = prepare(sql, params)) {
            st.executeUpdate();
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

    public ResultSet executeQuery(String sql, Object... params) {
        try {
            // The statement stays open along with the returned ResultSet; on failure the caller
            // gets null.
            return prepare(sql, params).executeQuery();
        } catch(SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Binds the params in order, opening the connection first when none is open.
     */
    PreparedStatement prepare(String sql, Object... params) throws SQLException {
        if(connection == null || connection.isClosed()) {
            openConnection();
        }
        PreparedStatement st = connection.prepareStatement(sql);
        for(int i = 0; i < params.length; i++) {
            // JDBC parameter indices start at 1, so params ("Sun", 2) bind Sun to the first ? and
            // 2 to the second.
            st.setObject(i + 1, params[i]);
        }
        return st;
    }
}
