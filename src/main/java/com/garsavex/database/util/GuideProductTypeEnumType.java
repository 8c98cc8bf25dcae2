package com.garsavex.database.util;

import com.garsavex.database.GuideProductType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

/**
 * Stores a GuideProductType as its integer id.
 */
public class GuideProductTypeEnumType extends BaseDataType {

    private static final GuideProductTypeEnumType SINGLETON = new GuideProductTypeEnumType();

    public static GuideProductTypeEnumType getSingleton() {
        return SINGLETON;
    }

    private GuideProductTypeEnumType() {
        super(SqlType.INTEGER, new Class<?>[0]);
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
        try {
            return Integer.parseInt(defaultStr);
        } catch (NumberFormatException e) {
            throw new SQLException("Problems with field " + fieldType + " parsing default product type: " + defaultStr, e);
        }
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        int id = results.getInt(columnPos);
        return results.wasNull(columnPos) ? null : id;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        return GuideProductType.valueOf((Integer) sqlArg);
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        return ((GuideProductType) javaObject).getId();
    }

    @Override
    public boolean isEscapedValue() {
        return false;
    }

    @Override
    public Class<?> getPrimaryClass() {
        return GuideProductType.class;
    }
}
