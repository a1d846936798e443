package as.asac.imports.service;

import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of imported entities: the old id of each one in the export and the new id and class PK
 * that the portal gave it. The entries live in a table of the portal's database, created when it is
 * missing, so that a rerun finds what an earlier run imported. A failure of the database is thrown
 * as a SystemException.
 */
public class RegistryEntryLocalServiceUtil {
	public static void addRegistryEntry(long groupId, String oldId, String newId, long newClassPK, String oldUuid,
			String className, String typeSettings, ServiceContext serviceContext) {
		try (Connection connection = _getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(
						"insert into ImportsRegistryEntry (groupId, oldId, newId, newClassPK, oldUuid, className, "
								+ "typeSettings) values (?, ?, ?, ?, ?, ?, ?)")) {
			preparedStatement.setLong(1, groupId);
			preparedStatement.setString(2, oldId);
			preparedStatement.setString(3, newId);
			preparedStatement.setLong(4, newClassPK);
			preparedStatement.setString(5, oldUuid);
			preparedStatement.setString(6, className);
			preparedStatement.setString(7, typeSettings);

			preparedStatement.executeUpdate();
		} catch (SQLException sqle) {
			throw new SystemException(sqle);
		}
	}

	/**
	 * The new class PKs of the entries of that className in the group with that old id.
	 */
	public static List<Long> getNewClassPKs(long groupId, String className, String oldId) {
		return _getNewClassPKs(groupId, className, oldId, null, null);
	}

	/**
	 * The new class PKs of the entries of that className in the group whose type settings hold
	 * key=value.
	 */
	public static List<Long> getNewClassPKs(long groupId, String className, String key, String value) {
		return _getNewClassPKs(groupId, className, null, key, value);
	}

	private static synchronized void _checkTable(Connection connection) throws SQLException {
		if (_tableChecked) {
			return;
		}

		try (Statement statement = connection.createStatement()) {
			try {
				statement.executeQuery("select count(*) from ImportsRegistryEntry").close();
			} catch (SQLException sqle) {
				statement.executeUpdate("create table ImportsRegistryEntry (groupId bigint, oldId varchar(255), "
						+ "newId varchar(255), newClassPK bigint, oldUuid varchar(255), className varchar(255), "
						+ "typeSettings varchar(4000))");
			}
		}

		_tableChecked = true;
	}

	private static Connection _getConnection() throws SQLException {
		Connection connection = InfrastructureUtil.getDataSource().getConnection();

		_checkTable(connection);

		return connection;
	}

	private static List<Long> _getNewClassPKs(long groupId, String className, String oldId, String key, String value) {
		List<Long> newClassPKs = new ArrayList<Long>();

		String sql = "select newClassPK, typeSettings from ImportsRegistryEntry where groupId = ? and className = ?";

		if (oldId != null) {
			sql += " and oldId = ?";
		}

		try (Connection connection = _getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setLong(1, groupId);
			preparedStatement.setString(2, className);

			if (oldId != null) {
				preparedStatement.setString(3, oldId);
			}

			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				while (resultSet.next()) {
					UnicodeProperties typeSettings = new UnicodeProperties(true);

					typeSettings.fastLoad(resultSet.getString(2));

					if ((key == null) || value.equals(typeSettings.get(key))) {
						newClassPKs.add(resultSet.getLong(1));
					}
				}
			}
		} catch (SQLException sqle) {
			throw new SystemException(sqle);
		}

		return newClassPKs;
	}

	private static boolean _tableChecked;
}
