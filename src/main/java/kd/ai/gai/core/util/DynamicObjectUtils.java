/*
 * Clones, copies and JSON-serializes DynamicObject entities. deepCopy clones through CloneUtils,
 * then resetBaseDataMasterId copies the clone's primary key into a "masterid" field when the type
 * has one. After that, setDynamicObjectDirty marks the clone and its nested collection rows dirty,
 * unless primary keys were cleared. copyDynamicObject copies field by field between entities of
 * possibly different types, matching properties by name and recursing into entry rows and
 * multi-select basedata items with entry copying turned off at the nested level. The JSON pair
 * wraps DynamicObjectSerializeUtil using single-element arrays.
 */
package kd.ai.gai.core.util;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * 用于dy对象操作，比如克隆、转json等
 */
public class DynamicObjectUtils {
    public static String dynamicObject2Json(DynamicObject dynamicObject, DynamicObjectType entityType) {
        // The serializer works on arrays, so the entity is wrapped in a one-element array and the
        // JSON describes an array even for one object.
        return DynamicObjectSerializeUtil.serialize(new DynamicObject[]{dynamicObject}, entityType);
    }

    public static DynamicObject json2DynamicObject(String json, DynamicObjectType dynamicObjectType) {
        Object[] objects = DynamicObjectSerializeUtil.deserialize(json, dynamicObjectType);
        // Only the first deserialized element is returned; further elements are dropped, and an
        // empty result makes this index throw.
        return (DynamicObject) objects[0];
    }
    public static DynamicObject deepCopy(DynamicObject oldEntity, boolean onlyDBProperty, boolean clearPrimarykeyValue) {
        CloneUtils cloneUtils = new CloneUtils(onlyDBProperty, clearPrimarykeyValue);
        DynamicObject newEntity = (DynamicObject)cloneUtils.clone(oldEntity);
        // This runs after cloning so masterid takes the clone's own primary key, whatever value it
        // has after CloneUtils applied clearPrimarykeyValue.
        resetBaseDataMasterId(newEntity);
        setDynamicObjectDirty(newEntity, clearPrimarykeyValue);
        return newEntity;
    }
    public static DynamicObject deepCopy(IDataEntityType dtNewEntityType, DynamicObject oldEntity, boolean onlyDBProperty, boolean clearPrimarykeyValue) {
        CloneUtils cloneUtils = new CloneUtils(onlyDBProperty, clearPrimarykeyValue);
        // Same steps as the other overload, but the clone is built as an instance of
        // dtNewEntityType rather than the source's type.
        DynamicObject newEntity = (DynamicObject)cloneUtils.clone(dtNewEntityType, oldEntity);
        resetBaseDataMasterId(newEntity);
        setDynamicObjectDirty(newEntity, clearPrimarykeyValue);
        return newEntity;
    }

    /**
     * Nested calls pass false, so once the top level proceeds the recursion always marks every
     * row; with true at the top nothing is changed and the state stays as CloneUtils left it.
     */
    private static void setDynamicObjectDirty(DynamicObject dataEntity, boolean clearPrimaryKeyValue) {
        if (clearPrimaryKeyValue) {
            return;
        }
        dataEntity.getDataEntityState().setDirty(true);
        List<ICollectionProperty> collectionProperties = dataEntity.getDataEntityType().getProperties().getCollectionProperties(true);
        for (ICollectionProperty collectionProperty : collectionProperties) {
            Object collectionValue = dataEntity.get(collectionProperty);
            // Collection properties whose current value is not a DynamicObjectCollection, such as
            // null, are skipped.
            if (!(collectionValue instanceof DynamicObjectCollection)) {
                continue;
            }

            // Recursion into a row only happens when the row type itself declares collection
            // properties, so rows of flat entries get just one setDirty call.
            boolean hasCollectionProperties = !collectionProperty.getItemType().getProperties().getCollectionProperties(true).isEmpty();
            boolean isMultilanguageText = collectionValue instanceof LocaleDynamicObjectCollection;
            DynamicObjectCollection collection = (DynamicObjectCollection) collectionValue;

            Iterator<DynamicObject> iterator = collection.iterator();
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();

                // Localized-text rows with a null or empty primary key are dropped through the
                // iterator so the loop can keep going; other rows are marked dirty.
                if (isMultilanguageText && (dynamicObject.getPkValue() == null || StringUtils.isEmpty(dynamicObject.getPkValue().toString()))) {
                    iterator.remove();
                    continue;
                }
                dynamicObject.getDataEntityState().setDirty(true);

                if (hasCollectionProperties) {
                    setDynamicObjectDirty(dynamicObject, false);
                }
            }
        }
    }
    
    /**
     * dy对象拷贝
     *
     * @param from           来源dy对象
     * @param to             目标dy对象
     * @param entryCopyType  分录复制类型，1表示不复制分录，2表示将分录覆盖全部，3表示将分录全部追加到现在的分录后面，把from中的分录 都加到to的分录 末尾，4是可用现有分录id的，也就是前台页面现有分录基础上更新
     * @param ignoreNull     是否忽略null的字段拷贝，true为忽略
     * @param isMulReset     是否重置多选基础资料主键
     * @param clearPrimarykeyValue 是否重置主键
     */
    public static void copyDynamicObject(DynamicObject from, DynamicObject to, int entryCopyType, boolean ignoreNull, boolean isMulReset, boolean clearPrimarykeyValue) {
        DynamicObjectType dynamicObjectType = to.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        DynamicObjectType dataFromDynamicObjectType = from.getDynamicObjectType();
        DataEntityPropertyCollection dataFromProperties = dataFromDynamicObjectType.getProperties();
        // Looping over the target's properties means only fields the target type declares, and the
        // source also has by the same name, are copied; fields only the source has are ignored.
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (!dataFromProperties.containsKey(name)) {
                continue;
            }
            // 分录复制
            if (property instanceof EntryProp) {
                if (entryCopyType == 1) {
                    // 不复制
                    continue;
                }
                DynamicObjectCollection toDynamicObjectCollection = to.getDynamicObjectCollection(name);
                // Mode 2 empties the target entry first, so every source row later becomes a newly
                // appended row.
                if (entryCopyType == 2) {
                    // 清空原分录
                    toDynamicObjectCollection.clear();
                }
                DynamicObjectCollection dataFromDynamicObjectCollection = from.getDynamicObjectCollection(name);
                for (DynamicObject dataFromDynamicObject : dataFromDynamicObjectCollection) {
                    String fromEntryPk = String.valueOf(dataFromDynamicObject.getPkValue());
                    DynamicObject dynamicObject = null;
                    boolean isadd = false;
                    // In mode 4 a source row is matched to an existing target row with the same
                    // primary key string, and the match is then updated in place.
                    if (entryCopyType == 4 && !org.apache.commons.lang3.StringUtils.isEmpty(fromEntryPk)) {
                        for (DynamicObject toObj : toDynamicObjectCollection) {
                            String toEntryPk = String.valueOf(toObj.getPkValue());
                            if (org.apache.commons.lang3.StringUtils.isEmpty(toEntryPk))
                                continue;
                            if (toEntryPk.equals(fromEntryPk)) {
                                dynamicObject = toObj;
                                break;
                            }
                        }
                    }
                    // A source row without a match gets a fresh object of the target entry's row
                    // type.
                    if (dynamicObject == null) {
                        // 待复制到的分录dy对象
                        dynamicObject = new DynamicObject(toDynamicObjectCollection.getDynamicObjectType());
                        isadd = true;
                    }
                    // Passing 1 here means entries nested inside a row are never copied, only its
                    // plain, multi-select and localized fields.
                    copyDynamicObject(dataFromDynamicObject, dynamicObject, 1, ignoreNull, isMulReset, clearPrimarykeyValue);
                    // Only modes 2 and 3 append new rows; in mode 4 an unmatched row is copied
                    // into an object that is never added. For example, with source rows keyed 10
                    // and 11 and a target holding only 10, row 10 is updated and 11 does not
                    // appear.
                    if ((entryCopyType == 2 || entryCopyType == 3) && isadd) {
                        toDynamicObjectCollection.add(dynamicObject);
                    }
                }
            } else if (property instanceof MulBasedataProp && isMulReset) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
                IDataEntityType itemType = mulBasedataProp.getItemType();
                ISimpleProperty primaryKey = itemType.getPrimaryKey();

                DynamicObjectCollection toColls = (DynamicObjectCollection) to.get(name);
                toColls.clear();
                DynamicObjectType toDynamicObjectType = toColls.getDynamicObjectType();

                DynamicObjectCollection fromColls = (DynamicObjectCollection) from.get(name);
                for (DynamicObject coll : fromColls) {
                    DynamicObject mulBaseData = new DynamicObject(toDynamicObjectType);
                    copyDynamicObject(coll, mulBaseData, 1, ignoreNull, false, false);
                    primaryKey.resetValue(mulBaseData);
                    toColls.add(mulBaseData);
                }
            } else if (property instanceof MuliLangTextProp) {
                // Localized text is assigned as a whole ILocaleString, and ignoreNull does not
                // apply to it; it only affects the plain-field branch below.
                ILocaleString localeString = from.getLocaleString(name);
                to.set(name, localeString);
            } else {
                if (ignoreNull && from.get(name) == null) {
                    continue;
                }
                to.set(name, from.get(name));
            }
        }
        // The key is reset after all fields, so a primary key copied by the plain-field branch is
        // overwritten here.
        if (clearPrimarykeyValue) {
            ISimpleProperty toPrimaryKey = dynamicObjectType.getPrimaryKey();
            toPrimaryKey.resetValue(to);
        }
    }

    private static void resetBaseDataMasterId(DynamicObject newObj) {
        // Types without a masterid property are left untouched.
        if (!newObj.getDataEntityType().getProperties().containsKey("masterid")) {
            return;
        }
        // masterid 赋值为主键
        newObj.set("masterid", newObj.getPkValue());
    }
}
