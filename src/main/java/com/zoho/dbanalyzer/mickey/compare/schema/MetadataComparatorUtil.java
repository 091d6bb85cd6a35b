/*
 * Compares a source schema model (TableDefinition, ColumnDefinition and key, index and foreign-key
 * definitions) against a destination model read from a database (Table, Column, PrimaryKey,
 * ForeignKey, Index, UniqueKey) and reports each mismatch as a SchemaDiff. Each public method
 * takes one pair of objects, either of which may be null. When both are null it returns null or an
 * empty list; when one is null it reports an existence diff; when both are present it checks their
 * attributes one by one. Every diff goes through getDiffObject, which stores the source and
 * destination values as strings. Several rules change with the DBType, and the class holds no
 * state beyond its logger.
 */
package com.zoho.dbanalyzer.mickey.compare.schema;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.zoho.database.model.Column;
import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Index;
import com.zoho.database.model.PrimaryKey;
import com.zoho.database.model.Table;
import com.zoho.database.model.UniqueKey;
import com.zoho.dbanalyzer.compare.schema.database.FKConstraintUtil;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.schema.DataType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class MetadataComparatorUtil {
	
	private static final Logger LOGGER = Logger.getLogger(MetadataComparatorUtil.class.getName());
	
	/**
	 * Only static methods are offered, so the constructor is private to block instances.
	 */
	private MetadataComparatorUtil() {}
	
	/**
	 * A table diff is reported only when exactly one side is present and, if the source side is
	 * that one, it is creatable. For example, a missing destination with a non-creatable source
	 * gives null, while a missing source with an existing table gives IS_TABLE_EXISTS with "false"
	 * and "true".
	 */
	public static SchemaDiff compareTableVsTableDefinitionAttributes(TableDefinition sourceTd,Table destTable) {
		
		if(sourceTd == null && destTable == null) {
			return null;
		}
		// Both sides cannot be null here, so one of the two names is always available.
		String tableName = (sourceTd!=null)?sourceTd.getTableName():destTable.name();
		
		LOGGER.log(Level.FINE, "Started validating table attributes {0}", tableName);
		
		if((destTable == null || sourceTd == null) && (sourceTd == null || sourceTd.creatable())) {

			return getDiffObject(SchemaDiffType.IS_TABLE_EXISTS, tableName, sourceTd != null, destTable != null);
		}
		return null;
	}
	
	public static List<SchemaDiff> comparePKColumns(PrimaryKeyDefinition sourcePk,PrimaryKey destPk, DBType dbType) {

		if (sourcePk == null && destPk == null) {
			return null;
		}
		String sourcePkName = null, destPkName = null;
		List<String> dstColumns = Collections.emptyList();
		List<String> srcColumns = Collections.emptyList();
		if(sourcePk != null) {
			sourcePkName = sourcePk.getName();
			srcColumns = new LinkedList<>(sourcePk.getColumnList());
		}
		if (destPk != null) {
			destPkName = destPk.name();
			dstColumns = new LinkedList<>(destPk.pkColumnNames());
		}

		// A key with no name on either side counts as absent, even if the source definition lists
		// columns.
		if (sourcePkName == null && destPkName == null) {
			return null;
		}

		List<SchemaDiff> diff = new ArrayList<>();
		String pkName = (sourcePkName != null) ? sourcePkName : destPkName;
		// On MySQL the PK names are not compared. Columns are compared in order and ignoring case,
		// so [A, B] against [B, A] is a diff.
		if ((sourcePkName != null) && destPkName != null) {
			if (dbType != DBType.MYSQL && !sourcePkName.equalsIgnoreCase(destPkName)) {
				diff.add(getDiffObject(SchemaDiffType.PRIMARY_KEY_NAME, pkName, sourcePkName, destPkName));
			}
			if (isNotEquals(srcColumns, dstColumns)) {
				diff.add(getDiffObject(SchemaDiffType.PRIMARY_KEY_COLUMNS, pkName, String.join(",", srcColumns),
						String.join(",", dstColumns)));
			}
		} else if (!srcColumns.isEmpty() || !dstColumns.isEmpty()) { //PK Does not exists
			diff.add(getDiffObject(SchemaDiffType.IS_PK_EXISTS, pkName,
					(srcColumns.isEmpty()) ? null : String.join(",", srcColumns),
							(dstColumns.isEmpty()) ? null : String.join(",", dstColumns)));
		}
		return diff;
	}
	
	public static List<SchemaDiff> compareColumns(Column destColumn, ColumnDefinition sourceCol,
			DBType dbType, String sourceDataType, String dstDataType, boolean isMaxLengthComparable,
			boolean srcColumnIsPK, boolean dstColumnIsPK, Map<String, Integer> columnVsMaxSize) {
		return compareColumns(destColumn, sourceCol, dbType, sourceDataType, dstDataType, isMaxLengthComparable,
				srcColumnIsPK, dstColumnIsPK, false, columnVsMaxSize);
	}
	
	public static List<SchemaDiff> compareColumns(Column destColumn, ColumnDefinition sourceCol,
			DBType dbType, String sourceDataType, String dstDataType, boolean isMaxLengthComparable,
			boolean srcColumnIsPK, boolean dstColumnIsPK, boolean isMysql5v6xSQLGenerator, Map<String, Integer> columnVsMaxSize) {
		
		if(destColumn == null && sourceCol == null) {
			return Collections.emptyList();
		}
		
		// On Postgres the source column name is lowercased. The destination name is used only when
		// the source column is missing.
		String columnName = (sourceCol != null) ? (dbType == DBType.POSTGRES) ? sourceCol.getColumnName().toLowerCase(Locale.ENGLISH) : sourceCol.getColumnName() : destColumn.name();
		List<SchemaDiff> diff = new ArrayList<>();
		if(destColumn != null && sourceCol != null) {
			// MYSQL known issue -> AUTO_INCREMENT keyword not considered for comparison
			if (dbType == DBType.MYSQL) {
				// On MySQL the destination type gains " AUTO_INCREMENT" when metadata marks the
				// column as auto-increment, so it can match a source type string that carries that
				// keyword.
				if(((String)destColumn.properties().get(Column.MetaDataLabel.IS_AUTOINCREMENT)).equalsIgnoreCase("YES") && !dstDataType.endsWith("AUTO_INCREMENT")) {
					dstDataType += " AUTO_INCREMENT";
				}
			}

			// Spaces are stripped and case is ignored, so "VARCHAR (50)" and "varchar(50)" count
			// as the same type.
			if(!isEquals(((dstDataType!=null)?dstDataType.replace(" ", ""):dstDataType),((sourceDataType!=null)?sourceDataType.replace(" ", ""):null))) {
				diff.add(getDiffObject(SchemaDiffType.COLUMN_DATA_TYPE, columnName, sourceDataType, dstDataType));
			}
			
			int sourceMaxSize = sourceCol.getMaxLength();
			if(isMaxLengthComparable) {
				int dstMaxSize = destColumn.maxSize();
				// A smaller size found in columnVsMaxSize for the destination column name replaces
				// the metadata size. For example, metadata 255 with a map value of 100 compares as
				// 100.
				if(columnVsMaxSize != null) {
					Integer maxSizeFromCC = columnVsMaxSize.get(destColumn.name());
					if(maxSizeFromCC != null && (maxSizeFromCC < dstMaxSize)) {
						dstMaxSize = maxSizeFromCC ;
					}
				}
				// A size difference is skipped when the destination is Integer.MAX_VALUE and the
				// source is -1, or the source is over 4000 on MSSQL. For example, MSSQL with
				// MAX_VALUE against a source of 8000 is skipped, but against 2000 it is reported.
				if(dstMaxSize != sourceMaxSize && ((dstMaxSize != Integer.MAX_VALUE) || (sourceMaxSize != -1 && (dbType != DBType.MSSQL || sourceMaxSize <= 4000)))) {
					diff.add(getDiffObject(SchemaDiffType.COLUMN_MAX_SIZE, columnName, sourceMaxSize, dstMaxSize));
				}
				if(destColumn.precision() != sourceCol.getPrecision()) {
					diff.add(getDiffObject(SchemaDiffType.COLUMN_PRECISION, columnName, sourceCol.getPrecision(), destColumn.precision()));
				}
			}
			
			// Default values are compared only for non-PK columns, and only when the destination
			// has a non-empty default or the source has any default. The destination metadata
			// string is first normalised, then converted into a typed value for the destination
			// type.
			if (!srcColumnIsPK && !dstColumnIsPK && ((destColumn.defaultValue() != null && !destColumn.defaultValue().isEmpty()) || (sourceCol.getDefaultValue() != null))) {
				DataType.DefaultValueTransformer dstDataTypeIns = DataType.getInstance(dbType);
				String dstDefVal = dstDataTypeIns.getDefaultValueFromMetaDataString(destColumn.defaultValue(), destColumn.type().toUpperCase());
				Object convertedDstVal = dstDataTypeIns.getDefaultValue(destColumn.type().toUpperCase(), dstDefVal);
				Object convertedSourceVal = sourceCol.getDefaultValue();

				// The destination string becomes true unless it is "0" or "false" in any case. So
				// "1" and "yes" give true, and "FALSE" gives false.
				if (convertedSourceVal instanceof Boolean && convertedDstVal instanceof String) {
					convertedDstVal = ((String) convertedDstVal).equalsIgnoreCase("1") || !((String) convertedDstVal).equalsIgnoreCase("0") && !((String) convertedDstVal).equalsIgnoreCase("false");
				}

				// A Long source is matched by parsing a string destination or widening an Integer
				// destination.
				if (convertedSourceVal instanceof Long  && !(convertedDstVal instanceof Long)) {
					if (convertedDstVal instanceof String) {
						convertedDstVal = Long.valueOf(((String) convertedDstVal));
					}
					if (convertedDstVal instanceof Integer) {
						convertedDstVal = (long) (int) convertedDstVal;
					}
				}
				
				if (convertedSourceVal instanceof Integer && !(convertedDstVal instanceof Integer) && convertedDstVal instanceof String) {
					convertedDstVal = Integer.valueOf(String.valueOf(convertedDstVal));
				}

				// The Float source is changed instead of the destination: going through toString
				// turns 0.1f into 0.1d, which then equals a Double 0.1. That changed value is also
				// what the diff reports.
				if (convertedSourceVal instanceof Float && !(convertedDstVal instanceof Float) && convertedDstVal instanceof Double) {
					convertedSourceVal = Double.valueOf(convertedSourceVal.toString());
				}

				if (convertedSourceVal instanceof BigDecimal && !(convertedDstVal instanceof BigDecimal)) {
					if (convertedDstVal instanceof String) {
						// The string is parsed as a double and compared as one below, so "1.50"
						// matches a source of 1.5; a non-numeric default throws
						// NumberFormatException out of this method.
						convertedDstVal = Double.valueOf(((String) convertedDstVal));
					}
					if (convertedDstVal instanceof Integer) {
						convertedDstVal = BigDecimal.valueOf((Integer) convertedDstVal);
					}
					if (convertedDstVal instanceof Long) {
						convertedDstVal = BigDecimal.valueOf((Long) convertedDstVal);
					}
					// Both values are rebuilt from doubles, so their scales line up. Since
					// BigDecimal.equals looks at scale, a source of 1.50 against a destination of
					// 1.5 would otherwise differ.
					if (convertedDstVal instanceof Double) {

						convertedDstVal = BigDecimal.valueOf((Double) convertedDstVal);
						convertedSourceVal = BigDecimal.valueOf(((BigDecimal) convertedSourceVal).doubleValue());
					}
				}

				if (!isEquals(convertedDstVal, convertedSourceVal, dbType)) {
					// On Postgres a SERIAL source column whose destination default starts with
					// "nextval" is not reported, since that default comes from the sequence.
					if ((dbType !=  DBType.POSTGRES) || !(sourceCol.getDataType().equals("SERIAL") && destColumn.defaultValue().startsWith("nextval"))) {
						diff.add(getDiffObject(SchemaDiffType.COLUMN_DEFAULT_VALUE, columnName, convertedSourceVal, convertedDstVal));
					}
				}
			}
			if (!srcColumnIsPK && !dstColumnIsPK && (destColumn.isNullable() != sourceCol.isNullable())) {
				// On MySQL a nullability mismatch on a TIMESTAMP source column is ignored unless
				// the 5.6-style generator flag is set.
				boolean validDiff = dbType != DBType.MYSQL || isMysql5v6xSQLGenerator || !sourceDataType.equalsIgnoreCase("TIMESTAMP");
				if (validDiff) {
					diff.add(getDiffObject(SchemaDiffType.COLUMN_NULLABLE, columnName, sourceCol.isNullable(), destColumn.isNullable()));
				}
			}

		} else {
			// Only one side has the column, so the diff carries "true" or "false" for each side.
			diff.add(getDiffObject(SchemaDiffType.IS_COLUMN_EXISTS, columnName, sourceCol != null, destColumn != null));
		}
		return diff;
	}
	
	public static List<SchemaDiff> compareTableVsTableDefinitionForeignKey(ForeignKey dstFK,ForeignKeyDefinition sourceFK, DBType dstDBType,
																		   String destFKIndex, Index destFKInternalIndex,
																		   Connection connection, boolean isFkIdxConsidered) throws SQLException {

		if(dstFK == null && sourceFK == null) {
			return Collections.emptyList();
		}

		List<SchemaDiff> diff = new ArrayList<>();
		// Column lists are joined with commas in their stored order, and they are null for a
		// missing side.
		String fkName = (sourceFK != null) ? sourceFK.getName() : dstFK.name(), sourceFKColumns = (sourceFK != null) ? sourceFK.getForeignKeyColumns().stream().map(ForeignKeyColumnDefinition::getLocalColumnDefinition).map(ColumnDefinition::getColumnName).collect(Collectors.joining(",")) : null, destFKColumns = (dstFK != null) ? dstFK.fkColumns().stream().map(ForeignKey.ForeignKeyColumn::columnName).collect(Collectors.joining(",")) : null;
		boolean proceed = true;

		// An existence diff clears proceed, which skips the delete-rule, column and parent-table
		// checks below.
		if(dstFK == null || sourceFK == null) {
			proceed = false;
			diff.add( getDiffObject(SchemaDiffType.IS_FK_EXISTS, fkName, sourceFKColumns, destFKColumns) );
		}

		if(dstFK != null && sourceFK != null) {
			// These names are lowercased for Postgres and are compared case-sensitively below,
			// unlike the other checks.
			String destFKName = (dstDBType == DBType.POSTGRES) ? dstFK.name().toLowerCase(Locale.ENGLISH) : dstFK.name();
			String sourceFKName = (dstDBType == DBType.POSTGRES) ? sourceFK.getName().toLowerCase(Locale.ENGLISH) : sourceFK.getName();

			// With index checking on, a matching FK that has no internal index is reported under
			// the destination index name.
			if(isFkIdxConsidered) {
				if (destFKInternalIndex == null && sourceFKName.equals(destFKName)) {
					diff.add(getDiffObject(SchemaDiffType.FK_INTERNAL_INDEX_EXISTS, destFKIndex, sourceFKColumns, null));
				}
			}

			// The internal index columns must match the source FK columns in the same order,
			// though case is ignored.
			if (destFKInternalIndex != null && sourceFKName.equals(destFKName) && !sourceFKColumns.equalsIgnoreCase(String.join(",", destFKInternalIndex.indexColumnNames()))) {
				diff.add(getDiffObject(SchemaDiffType.FK_INTERNAL_INDEX_COLUMNS, destFKIndex, sourceFKColumns, String.join(",", destFKInternalIndex.indexColumnNames())));
			}
		}
		

		if(proceed) {
			String destConstraint = dstFK.constraint();
			// A return of -1 means no rule was found in the trigger, so the empty constraint is
			// kept.
			if (dstDBType == DBType.MSSQL && (dstFK.constraint().equals(""))) { //empty constraint in metadata, derive the delete rule from the trigger
				int deleteRule = FKConstraintUtil.getConstraintFromTrigger(dstFK, connection);
				if (deleteRule != -1) {
					destConstraint = FKConstraintUtil.constraint(deleteRule);
				}
			}

			// An empty destination rule against a source rule of "ON-DELETE-RESTRICT" counts as
			// equal. Otherwise the destination may match the source rule as written or with
			// hyphens turned into spaces, so "ON DELETE CASCADE" matches "ON-DELETE-CASCADE".
			boolean bothNotRestrict = !(isStringEmpty(destConstraint) && sourceFK.getConstraintsAsString().equalsIgnoreCase("ON-DELETE-RESTRICT")), constraintNotEqual = !(isEquals(destConstraint, sourceFK.getConstraintsAsString().replace("-", " ")) || isEquals(destConstraint, sourceFK.getConstraintsAsString()));

			if(bothNotRestrict && constraintNotEqual ) {
				diff.add(getDiffObject(SchemaDiffType.FK_DELETE_RULE, fkName, sourceFK.getConstraintsAsString(), destConstraint));
			}
			//fk_columns
			List<SchemaDiff> schemaDiffs = compareTableVsTableDefinitionFKColumns(fkName,dstFK.fkColumns(),sourceFK.getForeignKeyColumns());
			diff.addAll(schemaDiffs);

			//Parent_table
			if(!isEquals(sourceFK.getMasterTableName(), dstFK.parentTableName())) {
				diff.add(getDiffObject(SchemaDiffType.FK_PARENT_TABLE, fkName, sourceFK.getMasterTableName(), dstFK.parentTableName()));
			}	
		}
		return diff;
	}

	/**
	 * Here lhs is the destination and rhs is the source, so each diff lists the source value
	 * first. A count mismatch gives a single FK_COLUMNS diff. Otherwise the local and referenced
	 * columns are each compared as ordered, comma-joined strings, ignoring case.
	 */
	private static List<SchemaDiff> compareTableVsTableDefinitionFKColumns(String fkName,List<ForeignKey.ForeignKeyColumn> lhsColumns,List<ForeignKeyColumnDefinition> rhsColumns){
		List<SchemaDiff> diff =  new ArrayList<>();
		//fk_columns_size
		if(lhsColumns.size()!=rhsColumns.size()) {
			diff.add(getDiffObject(SchemaDiffType.FK_COLUMNS, fkName, rhsColumns.stream().map(ForeignKeyColumnDefinition::getLocalColumnDefinition).map(ColumnDefinition::getColumnName).collect(Collectors.joining(",")), lhsColumns.stream().map(ForeignKey.ForeignKeyColumn::columnName).collect(Collectors.joining(","))) );
		}else {
			String lhsLocalCols = lhsColumns.stream().map(ForeignKey.ForeignKeyColumn::columnName).collect(Collectors.joining(",")), rhsLocalCols = rhsColumns.stream().map(ForeignKeyColumnDefinition::getLocalColumnDefinition).map(ColumnDefinition::getColumnName).collect(Collectors.joining(","));
			if(!isEquals(lhsLocalCols, rhsLocalCols)) {
				diff.add(getDiffObject(SchemaDiffType.FK_LOCAL_COLUMNS_DIFFER, fkName, rhsLocalCols, lhsLocalCols));
			}

			String lhsRefCols = lhsColumns.stream().map(ForeignKey.ForeignKeyColumn::parentColumnName).collect(Collectors.joining(",")), rhsRefCols = rhsColumns.stream().map(ForeignKeyColumnDefinition::getReferencedColumnDefinition).map(ColumnDefinition::getColumnName).collect(Collectors.joining(","));
			if(!isEquals(lhsRefCols, rhsRefCols)) {
				diff.add(getDiffObject(SchemaDiffType.FK_REFERENCE_COLUMNS_DIFFER, fkName, rhsRefCols, lhsRefCols));
			}
		}
		return diff;
	}

	/**
	 * At most one diff is returned. Index columns are compared in order, ignoring case, through
	 * their list string form.
	 */
	public static SchemaDiff compareIndex(Index destIndex,IndexDefinition sourceIndex) {
		if(destIndex == null && sourceIndex == null) {
			return null;
		}
		String indexName = (sourceIndex != null) ?  sourceIndex.getName() : destIndex.name();
		if(destIndex != null && sourceIndex != null) {
			List<String> indexColumns =  sourceIndex.getColumnDefnitions().stream().map(IndexColumnDefinition::getColumnName).collect(Collectors.toList());			
			if(isNotEquals(destIndex.indexColumnNames(), indexColumns)) {
				return getDiffObject(SchemaDiffType.INDEX_COLUMNS, indexName, String.join(",", indexColumns), String.join(",", destIndex.indexColumnNames()));
			}
			return null;	
		}else {
			// Only one side exists, so the missing side's column list is null.
			return getDiffObject(SchemaDiffType.IS_INDEX_EXISTS, indexName, (sourceIndex != null) ? sourceIndex.getColumnDefnitions().stream().map(IndexColumnDefinition::getColumnName).collect(Collectors.joining(",")) : null, (destIndex != null) ? String.join(",", destIndex.indexColumnNames()) : null);

		}

	}

	public static SchemaDiff compareUK(UniqueKeyDefinition srcUK,UniqueKey destUK) {
		if(srcUK == null && destUK == null) {
			return null;
		}

		List<String> srcUKColumns = null, destUKColumns = null;
		String srcUKName = null, destUKName = null;
		if(srcUK != null ) {
			srcUKName = srcUK.getName();
			srcUKColumns = srcUK.getColumns();
		}
		if(destUK != null) {
			destUKName = destUK.name();
			destUKColumns = destUK.ukColumnNames();
		}
		String ukName = srcUKName != null ? srcUKName : destUKName;
		// Presence is judged by the column lists rather than the key objects, so a key whose
		// column list is null is treated as missing.
		if(srcUKColumns != null && destUKColumns != null) {
			if( isNotEquals(srcUKColumns, destUKColumns) ) {
				return getDiffObject(SchemaDiffType.UK_COLUMNS, ukName, String.join(",", srcUKColumns), String.join(",", destUKColumns));
			}
		}else {
			return getDiffObject(SchemaDiffType.IS_UNIQUE_KEY_EXISTS, ukName, srcUKColumns != null ? String.join(",", srcUKColumns) : null, destUKColumns != null ? String.join(",", destUKColumns) : null);
		}
		return null;
	}

	/**
	 * Values become strings through toString, so a Boolean is stored as "true" or "false", and
	 * null stays null.
	 */
	private static SchemaDiff getDiffObject(SchemaDiffType diffType, String name, Object srcValue, Object destValue) {
		return new SchemaDiff(name, diffType, srcValue != null ? srcValue.toString() : null, destValue != null ? destValue.toString() : null);
	}

	/**
	 * A null-safe comparison that ignores case, where two nulls count as equal.
	 */
	private static boolean isEquals(String string1, String string2) {
		return string1 == null ? string2 == null : string1.equalsIgnoreCase(string2);
	}

	/**
	 * A null list on either side always counts as unequal. Lists are compared through their
	 * toString form, so [a, b] equals [A, B], but order still matters.
	 */
	private static boolean isNotEquals(List<String> srcColumns, List<String> dstColumns) {
		return srcColumns == null || dstColumns == null || !isEquals(srcColumns.toString(), dstColumns.toString());
	}

	private static boolean isStringEmpty(String string) {
		return string == null || string.isEmpty();
	}

	/**
	 * Here obj1 is the destination value and obj2 the source value. On MSSQL a Double destination
	 * is narrowed to float before it is compared with a Float source, so 0.1d matches 0.1f.
	 */
	private static boolean isEquals(Object obj1, Object obj2, DBType dstDBType) {
		if(dstDBType == DBType.MSSQL && obj2 instanceof Float && obj1 instanceof Double) {
			obj1 = ((Double)obj1).floatValue();
		}
		if(obj1 == null) {
			return obj2 == null;
		}
		
		if(obj1 instanceof String && obj2 instanceof String) {
			return ((String)obj1).toUpperCase(Locale.ENGLISH).equals(((String)obj2).toUpperCase(Locale.ENGLISH));
		}
		// Only the year, month and day in the default calendar are compared, so the time of day is
		// ignored.
		if(obj1 instanceof Date && obj2 instanceof Date) {
			Calendar date = new GregorianCalendar();
			date.setTime((Date)obj1);
			Calendar date2 = new GregorianCalendar();
			date2.setTime((Date)obj2);
			
			return date.get(Calendar.YEAR) == date2.get(Calendar.YEAR) &&
					date.get(Calendar.MONTH) == date2.get(Calendar.MONTH) &&
					date.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH);
		}
		return obj1.equals(obj2);
	}
}
