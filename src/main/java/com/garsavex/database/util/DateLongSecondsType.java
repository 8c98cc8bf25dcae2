package com.garsavex.database.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;
import java.util.Date;

/**
 * Stores a java.util.Date as whole seconds since the epoch in an integer column (null stays
 * null). Milliseconds are dropped.
 */
public class DateLongSecondsType extends BaseDataType {

    private static final DateLongSecondsType SINGLETON = new DateLongSecondsType();

    public static DateLongSecondsType getSingleton() {
        return SINGLETON;
    }

    private DateLongSecondsType() {
        super(SqlType.LONG, new Class<?>[0]);
    }

    /**
     * For subclasses.
     */
    protected DateLongSecondsType(SqlType sqlType, Class<?>[] classes) {
        super(sqlType, classes);
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
        try {
            return Long.parseLong(defaultStr);
        } catch (NumberFormatException e) {
            throw new SQLException("Problems with field " + fieldType + " parsing default date-seconds value: " + defaultStr, e);
        }
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        long seconds = results.getLong(columnPos);
        return results.wasNull(columnPos) ? null : seconds;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        return new Date(((Long) sqlArg) * 1000L);
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        return ((Date) javaObject).getTime() / 1000L;
    }

    @Override
    public boolean isEscapedValue() {
        return false;
    }

    @Override
    public Class<?> getPrimaryClass() {
        return Date.class;
    }
}
