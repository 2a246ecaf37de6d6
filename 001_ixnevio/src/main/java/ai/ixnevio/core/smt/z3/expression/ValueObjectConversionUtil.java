/*
 * Converts between the symbolic Value model and real Java objects, in three flows. After
 * reflection calls change a real collection or map, the synchronize methods update the Value's
 * item list: basic and enum items are rebuilt from scratch, and object items are reconciled in
 * place against ObjectValuePair lists that link real objects to Values. convertValueToObject and
 * its helpers build real objects from Values, dispatching on IxnevioType and on the content kind
 * (constructor, builder, static method, array, collection, mock), and usually cache the result on
 * the Value through changeObjectReturnedUsingReflection.
 * setReturnValueContentBasedOnRealMethodCall works the other way: it records a real method's
 * return value into the expected Value. Throughout, a non-null content usually takes priority over
 * suggested content, and item uuids are built from the parent uuid plus ITEM_STRING and an index.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.reflection.MethodInvokerResult;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.ArrayReturnItemReflectionCallContent;
import ai.ixnevio.core.extractor.input.value.content.BuilderContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.extractor.input.value.content.ObjectValuePair;
import ai.ixnevio.core.extractor.input.value.content.ObjectValuePairForMap;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticFieldReturnContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.mockito.MockSettings;
import org.mockito.Mockito;
import org.mockito.exceptions.base.MockitoException;

@UtilityClass
@Slf4j
public class ValueObjectConversionUtil {

	/**
	 * Suffix that joins a parent uuid to an item index, so a parent uuid "p" gives item uuids
	 * "p-item0", "p-item1" and so on; array and collection items are both named this way.
	 */
	public static final String ITEM_STRING = "-item";
	/**
	 * Only collection-typed values that already hold a real object and are not typed OBJECT are
	 * synchronized; suggested content is replaced only when a new CollectionContent comes back,
	 * because the object-item paths edit the existing content in place and return null.
	 */
	public static void synchronizeContentForCollection(Value value, List<ObjectValuePair> parameterObjectValuePairList) {
		if (TypeUtil.isCollection(value.getValueType()) && value.getObjectReturnedUsingReflection() != null &&
					value.getIxnevioType() != IxnevioType.OBJECT) {
			CollectionContent newCollectionContent = synchronizeContentWithRealObject(value,
					parameterObjectValuePairList);

			if (newCollectionContent != null)
				value.setSuggestedContent(newCollectionContent);
		} 
	}

	/**
	 * Returns a freshly built CollectionContent when the items are basic or enum, or null when the
	 * real object is neither a Collection nor a Map, when map generics cannot be found, or when
	 * items are objects and the existing content was edited in place instead. An empty collection
	 * or map yields a CollectionContent with an empty item list.
	 */
	static CollectionContent synchronizeContentWithRealObject(
			Value value, List<ObjectValuePair> parameterObjectValuePairList) {
		List<Value> values = new ArrayList<>();
		CollectionContent newCollectionContent = null;

		Object realObject = value.getObjectReturnedUsingReflection();
		if (realObject instanceof Collection<?> realCollection) {
			if (!realCollection.isEmpty()) {
				// The declared generic wins; otherwise the runtime class of the first element
				// decides for the whole collection, e.g. a list whose first element is "a" is
				// treated as java.lang.String. If that first element is null, no type is found and
				// an empty CollectionContent results.
				String genericType = value.getGenericValueType();
				if (genericType == null) {
					Object nextItem = realCollection.iterator().next();
					if (nextItem != null)
						genericType = nextItem.getClass().getTypeName();
				}

				if (genericType != null) {
					IxnevioType ixnevioType = IxnevioType.getIxnevioType(genericType);
					// Basic and enum elements can be described completely by their own values, so
					// they are rebuilt; any other element kind needs the tracked object-to-Value
					// links and goes through the in-place path.
					if (ixnevioType == IxnevioType.BASIC || ixnevioType == IxnevioType.ENUM)
						updateCollectionWithGenericBasicOrEnum(value, values, realCollection, genericType, ixnevioType);
					else {
						updateCollectionWithGenericAsObject(value, realCollection, parameterObjectValuePairList);
						return null;
					}
				}
			}
		} else if (realObject instanceof Map<?, ?> realMap) {
			if (!realMap.isEmpty()) {
				// Null here means the first entry had a null key or value and no usable declared
				// generics, so the map cannot be typed and is left alone.
				ImmutablePair<String, String> mapGenerics = findMapGenerics(value, realMap);
				if (mapGenerics == null)
					return null;

				IxnevioType ixnevioTypeEntryKey = IxnevioType.getIxnevioType(mapGenerics.getLeft());
				IxnevioType ixnevioTypeEntryValue = IxnevioType.getIxnevioType(mapGenerics.getRight());
				// If either side of the entry is UNKNOWN or OBJECT, the entries cannot be rebuilt
				// from plain values, so the tracked pairs are reconciled in place instead.
				if (ixnevioTypeEntryKey == IxnevioType.UNKNOWN || ixnevioTypeEntryKey == IxnevioType.OBJECT
						|| ixnevioTypeEntryValue == IxnevioType.UNKNOWN || ixnevioTypeEntryValue == IxnevioType.OBJECT) {
					updateMapWithGenericAsObject(value, realMap, parameterObjectValuePairList);
					return null;
				} else
					updateMapWithGenericNonObject(values, realMap, mapGenerics.getLeft(), mapGenerics.getRight(),
							ixnevioTypeEntryKey, ixnevioTypeEntryValue);
			}
		} else
			return null;

			// The collection class is carried over from the previous content, either the target of
			// an ObjectContent or the class of an earlier CollectionContent; otherwise it is not
			// set here.
			newCollectionContent = new CollectionContent(values);
			if (value.getSuggestedContent() != null && value.getSuggestedContent() instanceof ObjectContent objectContent)
				newCollectionContent.setCollectionClass(objectContent.getTarget());
			else if (value.getSuggestedContent() instanceof CollectionContent content)
				newCollectionContent.setCollectionClass(content.getCollectionClass());

			return newCollectionContent;
	}

	/**
	 * Works out the key and value type names of a map. The map must be non-empty, because the
	 * fallback reads the first entry through iterator().next().
	 */
	static ImmutablePair<String, String> findMapGenerics(Value value, Map<?, ?> realMap) {
		String generic1 = null;
		String generic2 = null;

		String genericValueType = value.getGenericValueType();
		if (genericValueType != null) {
			List<String> genericList = ClassUtil.extractFullGenerics(genericValueType);
			// Declared generics are trusted only when ClassUtil.extractFullGenerics yields exactly
			// two types; any other count discards them and the first entry's runtime classes are
			// used instead.
			if (genericList.size() != 2) {
				genericValueType = null;
			} else {
				generic1 = genericList.get(0);
				generic2 = genericList.get(1);
			}
		}

		if (genericValueType == null) {
			// Falling back to the first entry means one entry decides the types for the whole map;
			// a null key or value there leaves no class to read, so null is returned.
			Map.Entry<?, ?> firstEntry = realMap.entrySet().iterator().next();
			if (firstEntry.getKey() == null || firstEntry.getValue() == null)
				return null;

			generic1 = firstEntry.getKey().getClass().getTypeName();
			generic2 = firstEntry.getValue().getClass().getTypeName();
		}

		return new ImmutablePair<>(generic1, generic2);
	}

	/**
	 * Each element becomes a fixed Value that holds the element both as RegularContent and as its
	 * real object. A null element is typed NULL. Uuids follow iteration order: a parent "c" with
	 * three elements gives c-item0, c-item1 and c-item2, each linked back through collectionUuid.
	 */
	private static void updateCollectionWithGenericBasicOrEnum(Value collectionValue, List<Value> values, 
			Collection<?> realCollection, String genericType, IxnevioType ixnevioType) {
		int i = 0;
		for (Object obj : realCollection) {
			IxnevioType itemIxnevioType = obj == null ? IxnevioType.NULL : ixnevioType;
			Value v = Value.builder().valueType(genericType).content(RegularContent.create(obj))
					.ixnevioType(itemIxnevioType).fixed(true).objectReturnedUsingReflection(obj)
					.uuid(collectionValue.getUuid() + ITEM_STRING + i++)
					.collectionUuid(collectionValue.getUuid())
					.build();
			values.add(v);
		}
	}

	/**
	 * Uses content when present, else suggested content; either one is cast to CollectionContent.
	 * The size of the real collection against the tracked item count picks the path: real size 3
	 * against 2 tracked items means addition, 1 against 2 means removal, and equal sizes mean
	 * replacement or no change.
	 */
	private static void updateCollectionWithGenericAsObject(Value value,
			Collection<?> realCollection, List<ObjectValuePair> parameterObjectValuePairList) {
		CollectionContent collectionContent = value.getContent() == null ? 
				(CollectionContent) value.getSuggestedContent() : (CollectionContent) value.getContent();
		if (collectionContent == null)
			return;

		// Both lists belong to the stored CollectionContent, so the process methods below change
		// the Value's content directly.
		List<Value> values = collectionContent.getValues();
		List<ObjectValuePair> collectionItemPairList = collectionContent.getItemObjectValuePairList();

		int sizeUpdated = realCollection.size();
		int sizeOriginal = values.size();

		if (sizeUpdated > sizeOriginal) 
			processAdditionToCollection(realCollection, values, collectionItemPairList, parameterObjectValuePairList);
		else if (sizeUpdated < sizeOriginal)
			processRemovalFromCollection(realCollection, values, collectionItemPairList);
		else 
			processReplaceOrUnchangeToCollection(realCollection, values, collectionItemPairList,
					parameterObjectValuePairList);
	}



	/**
	 * Appends one PAIR Value per entry to the caller's list. Each side keeps the real object, but
	 * gets RegularContent only when its type is BASIC or ENUM; other kinds are left with null
	 * content.
	 */
	static void updateMapWithGenericNonObject(List<Value> values,
			Map<?, ?> realMap, String generic1, String generic2, IxnevioType ixnevioTypeEntryKey, IxnevioType ixnevioTypeEntryValue) {
		for (Map.Entry<?, ?> entry : realMap.entrySet()) {
			Value entryKey = Value.builder().ixnevioType(ixnevioTypeEntryKey)
					.valueType(generic1)
					.content(ixnevioTypeEntryKey != IxnevioType.BASIC &&
							ixnevioTypeEntryKey != IxnevioType.ENUM ? null : 
								RegularContent.create(entry.getKey()))
					.objectReturnedUsingReflection(entry.getKey())
					.fixed(true).build();

			// Only the entry value is retyped to NULL when it is null; the key keeps the type
			// found for the map.
			IxnevioType entryValueIxnevioType = entry.getValue() == null ? IxnevioType.NULL : ixnevioTypeEntryValue;
			Value entryValue = Value.builder().ixnevioType(entryValueIxnevioType)
					.valueType(generic2)
					.content(entryValueIxnevioType != IxnevioType.BASIC &&
							entryValueIxnevioType != IxnevioType.ENUM ? null : 
								RegularContent.create(entry.getValue()))
					.objectReturnedUsingReflection(entry.getValue())
					.fixed(true).build();

			// The pair wrapper carries just the type and PairContent; it has no valueType, generic
			// or uuid here.
			Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR).
					content(new PairContent(entryKey, entryValue))
					.build();

			values.add(pairValue);
		}
	}

	/**
	 * Map counterpart of updateCollectionWithGenericAsObject: it reads the ObjectValuePairForMap
	 * list and uses the same size comparison to choose addition, removal or replacement.
	 */
	private static void updateMapWithGenericAsObject(Value value,
			Map<?, ?> realMap, List<ObjectValuePair> parameterObjectValuePairList) {
		
		CollectionContent collectionContent = value.getContent() == null ? 
				(CollectionContent) value.getSuggestedContent() : (CollectionContent) value.getContent();
		if (collectionContent == null)
			return;
		
		List<Value> values = collectionContent.getValues();
		List<ObjectValuePairForMap> collectionItemPairForMapList = collectionContent.getItemObjectValuePairForMapList();
		
		int sizeUpdated = realMap.size();
		int sizeOriginal = values.size();

		if (sizeUpdated > sizeOriginal) 
			processAdditionToMap(realMap, values, collectionItemPairForMapList, parameterObjectValuePairList);
		else if (sizeUpdated < sizeOriginal)
			processRemovalFromMap(realMap, values, collectionItemPairForMapList);
		else 
			processReplaceOrUnchangeToMap(realMap, values, collectionItemPairForMapList,
					parameterObjectValuePairList);
	}

	/**
	 * Matches each real element to a tracked pair by equality and consumes each match from a
	 * working copy, so duplicates each need their own pair. Elements left unmatched must appear in
	 * the parameter pairs, meaning objects passed as call arguments, and are appended to both the
	 * item values and the tracked pair list. Tracked pairs that were never matched are kept.
	 */
	private static void processAdditionToCollection(Collection<?> realCollection, List<Value> values,
			List<ObjectValuePair> collectionItemPairList, List<ObjectValuePair> parameterObjectValuePairList) {
		// we need to make a copy as we will remove from the original as we look for
		// matched object
		List<ObjectValuePair> collectionItemPairListCopy = new ArrayList<>(collectionItemPairList);
		List<Object> toAddList = new ArrayList<>();
		for (Object obj : realCollection) {
			boolean handled;
			// Consuming matches is what handles repeats: with real elements [a, a] and one tracked
			// pair for a, the second a is unmatched and is treated as newly added.
			handled = foundAndRemove(obj, collectionItemPairListCopy);
			if (!handled) {
				toAddList.add(obj);
			}
		}

		for (Object obj : toAddList) {
			ObjectValuePair pair = findPairInList(obj, parameterObjectValuePairList);
			if (pair == null) {
				// An added element that was not among the call arguments has no Value to link to,
				// so it is skipped and the item list stays one short of the real collection.
				log.warn("Required pair not found in parameter list!");
				continue;
			}

			values.add(pair.value());
			collectionItemPairList.add(pair);
		}
	}

	/**
	 * Consumes one tracked pair per surviving real element; the pairs left over in the copy are
	 * the items that disappeared, and they are removed from both lists.
	 */
	private static void processRemovalFromCollection(Collection<?> realCollection, List<Value> values,
			List<ObjectValuePair> collectionItemPairList) {
		// we need to make a copy as we will remove from the original as we look for
		// matched object
		List<ObjectValuePair> collectionItemPairListCopy = new ArrayList<>(collectionItemPairList);
		for (Object obj : realCollection) {
			boolean successRemoval = foundAndRemove(obj, collectionItemPairListCopy);
			if (!successRemoval)
				log.warn("Missing pair in the list!");
		}

		// remove the remaining from the collection
		for (ObjectValuePair pair : collectionItemPairListCopy) {
			// List.remove(Object) removes the first element equal to the pair's Value, so the
			// Value's own equality decides which item goes.
			values.remove(pair.value());
			collectionItemPairList.remove(pair);
		}
	}

	/**
	 * Used when the size did not change. Does nothing when no argument pairs exist. Otherwise each
	 * real element either consumes a tracked pair or, if it was an argument, is queued for adding.
	 * For example, tracked [a, b], real [a, c] with c an argument gives: b removed, c added.
	 */
	private static void processReplaceOrUnchangeToCollection(Collection<?> realCollection, List<Value> values,
			List<ObjectValuePair> collectionItemPairList, List<ObjectValuePair> parameterObjectValuePairList) {
		if (parameterObjectValuePairList.isEmpty()) // no need to worry if no pair are added for the parameters
			return;

		//TODO: will have issue if two elements have same object and object type
		// we need to make a copy as we will remove from the original as we look for
		// matched object
		List<ObjectValuePair> collectionItemPairListCopy = new ArrayList<>(collectionItemPairList);
		List<Object> toAddList = new ArrayList<>();
		for (Object obj : realCollection) {
			ObjectValuePair pairFromCollection = findPairInList(obj, collectionItemPairListCopy);
			ObjectValuePair pairFromParameter = findPairInList(obj, parameterObjectValuePairList);
			if (pairFromCollection != null) {
				collectionItemPairListCopy.remove(pairFromCollection);
			} else if (pairFromParameter != null) {
				toAddList.add(obj);
			} else {
				log.warn("element in new collection is not found in parameters");
			}
		}

		// With nothing queued, leftover tracked pairs are kept too, so an equal-size collection
		// with only unknown newcomers keeps its old items unchanged.
		if (toAddList.isEmpty())
			return;

		// remove the remaining from the collection
		for (ObjectValuePair pair : collectionItemPairListCopy) {
			values.remove(pair.value());
			collectionItemPairList.remove(pair);
		}

		// Removal runs before adding so that a replaced item leaves before its replacement is
		// appended; the new items go to the end of the list.
		for (Object obj : toAddList) {
			ObjectValuePair pair = findPairInList(obj, parameterObjectValuePairList);
			if (pair == null) {
				log.warn("Required pair not found in parameter list!");
				continue;
			}

			values.add(pair.value());
			collectionItemPairList.add(pair);
		}
	}

	/**
	 * An entry is already tracked when a pair has an equal key and an equal value object. For any
	 * other entry, both its key and its value object must be call arguments. The new PAIR item
	 * gets type java.util.Map$Entry and a generic made of the two item types joined by a comma,
	 * e.g. "java.lang.String,java.lang.Integer".
	 */
	private static void processAdditionToMap(Map<?, ?> realMap, List<Value> values,
			List<ObjectValuePairForMap> collectionItemPairList, List<ObjectValuePair> parameterObjectValuePairList) {
		// we need to make a copy as we will remove from the original as we look for
		// matched object
		List<ObjectValuePairForMap> collectionItemPairListCopy = new ArrayList<>(collectionItemPairList);
		List<Map.Entry<?, ?>> toAddList = new ArrayList<>();
		for (Map.Entry<?, ?> entry : realMap.entrySet()) {
			boolean handled = foundAndRemoveMapEntry(entry, collectionItemPairListCopy);
			if (!handled) 
				toAddList.add(entry);
		}

		for (Map.Entry<?, ?> entry : toAddList) {
			ObjectValuePair pairKey = findPairInList(entry.getKey(), parameterObjectValuePairList);
			ObjectValuePair pairValue = findPairInList(entry.getValue(), parameterObjectValuePairList);

			// Without both argument links the entry cannot be described by Values, so it is
			// skipped with a warning.
			if (pairKey == null || pairValue == null) {
				log.warn("Required pairKey or pairValue not found in parameter list!");
				continue;
			}

			ImmutablePair<Object, Object> keyPair = new ImmutablePair<>(pairKey.object(), pairValue.object());
			ImmutablePair<Value, Value> valuePair = new ImmutablePair<>(pairKey.value(), pairValue.value());
			ObjectValuePairForMap newObjectValuePair = new ObjectValuePairForMap(keyPair, valuePair);
			Value pairValueItem = Value.builder().ixnevioType(IxnevioType.PAIR)
					.content(new PairContent(pairKey.value(), pairValue.value())).valueType("java.util.Map$Entry")
					.genericValueType(pairKey.value().getValueType() + "," + pairValue.value().getValueType())
					.build();

			values.add(pairValueItem);
			collectionItemPairList.add(newObjectValuePair);
		}
	}

	/**
	 * Map counterpart of processRemovalFromCollection: tracked entry pairs not consumed by any
	 * real entry are removed from both the item values and the pair list.
	 */
	private static void processRemovalFromMap(Map<?, ?> realMap, List<Value> values,
			List<ObjectValuePairForMap> collectionItemPairList) {
		// we need to make a copy as we will remove from the original as we look for
		// matched object
		List<ObjectValuePairForMap> collectionItemPairListCopy = new ArrayList<>(collectionItemPairList);
		for (Object entryObj : realMap.entrySet()) {
			var entry = (Map.Entry<?, ?>) entryObj;
			boolean successRemoval = foundAndRemoveMapEntry(entry, collectionItemPairListCopy);
			if (!successRemoval)
				log.warn("Missing pair in the map!");
		}

		// remove the remaining from the map
		for (ObjectValuePairForMap pair : collectionItemPairListCopy) {
			// Items are PAIR Values, so the match is made on their PairContent sides and not on
			// Value equality.
			removeValuePairFromList(values, pair);
			collectionItemPairList.remove(pair);
		}
	}

	/**
	 * For same-size maps: if a tracked pair matches the entry and either side is not an argument,
	 * or the argument's Value equals the tracked value Value, the pair is kept. If the value
	 * object is equal but the argument maps to a different Value, the entry is re-added and its
	 * old pair falls into the leftovers that get removed.
	 */
	private static void processReplaceOrUnchangeToMap(Map<?, ?> realMap, List<Value> values,
			List<ObjectValuePairForMap> collectionItemPairList, List<ObjectValuePair> parameterObjectValuePairList) {
		if (parameterObjectValuePairList.isEmpty()) // no need to worry if no pair are added for the parameters
			return;

		//TODO: will have issue if two elements have same object and object type
		// we need to make a copy as we will remove from the original as we look for
		// matched object
		List<ObjectValuePairForMap> collectionItemPairListCopy = new ArrayList<>(collectionItemPairList);
		List<Map.Entry<?, ?>> toAddList = new ArrayList<>();
		for (var entryObj : realMap.entrySet()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entryObj;
			ObjectValuePairForMap pairEntryFromMap = findPairEntryInList(entry, collectionItemPairListCopy);
			ObjectValuePair pairKeyFromParameter = findPairInList(entry.getKey(), parameterObjectValuePairList);
			ObjectValuePair pairValueFromParameter = findPairInList(entry.getValue(), parameterObjectValuePairList);

			if (pairEntryFromMap != null) {
				if (pairKeyFromParameter == null || pairValueFromParameter == null) {
					// Removing from the copy marks the tracked pair as still valid, so the cleanup
					// pass below keeps it.
					removeFromListBasedOnEntry(collectionItemPairListCopy, entry);
				} else {
					Value origValue = pairEntryFromMap.valuePair().getValue();
					Value newValue = pairValueFromParameter.value();
					if (Objects.equals(origValue, newValue))
						removeFromListBasedOnEntry(collectionItemPairListCopy, entry);
					else
						toAddList.add(entry);
				}
			} else if (pairKeyFromParameter != null && pairValueFromParameter != null) {
				toAddList.add(entry);
			} else {
				log.warn("elements in new map is not found in parameters");
			}
		}

		// As with collections, nothing is removed unless something is added, so an unchanged map
		// stays exactly as tracked.
		if (toAddList.isEmpty())
			return;

		// remove the remaining from the collection
		for (ObjectValuePairForMap pair : collectionItemPairListCopy) {
			removeValuePairFromList(values, pair);
			collectionItemPairList.remove(pair);
		}

		// Entries are queued only when both key and value were found among the arguments, so both
		// lookups below succeed. The PAIR item built here carries no valueType or generic, unlike
		// the one built in processAdditionToMap.
		for (var entryObj : toAddList) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entryObj;

			ObjectValuePair pairKey = findPairInList(entry.getKey(), parameterObjectValuePairList);
			ObjectValuePair pairValue = findPairInList(entry.getValue(), parameterObjectValuePairList);

			ImmutablePair<Object, Object> keyPair = new ImmutablePair<>(pairKey.object(), pairValue.object());
			ImmutablePair<Value, Value> valuePair = new ImmutablePair<>(pairKey.value(), pairValue.value());
			ObjectValuePairForMap newObjectValuePair = new ObjectValuePairForMap(keyPair, valuePair);
			Value pairValueItem = Value.builder().ixnevioType(IxnevioType.PAIR)
					.content(new PairContent(pairKey.value(), pairValue.value())).build();

			values.add(pairValueItem);
			collectionItemPairList.add(newObjectValuePair);
		}
	}

	/**
	 * Removes the first pair whose object equals obj, with null matching null through
	 * Objects.equals, and reports whether one was removed. Removing by index takes out exactly the
	 * pair that was scanned.
	 */
	private static boolean foundAndRemove(Object obj, List<ObjectValuePair> collectionItemPairListCopy) {
		if (collectionItemPairListCopy.isEmpty())
			return false;

		int found = -1;
		for (int i = 0; i < collectionItemPairListCopy.size(); i++) {
			ObjectValuePair pair = collectionItemPairListCopy.get(i);
			if (Objects.equals(obj, pair.object())) {
				found = i;
				break;
			}
		}
		if (found != -1) {
			collectionItemPairListCopy.remove(found);
			return true;
		}

		return false;
	}

	/**
	 * Same as foundAndRemove for map entries: key and value must both be equal. Pairs with no
	 * object pair are skipped, not matched.
	 */
	private static boolean foundAndRemoveMapEntry(Map.Entry<?, ?> entry,
			List<ObjectValuePairForMap> collectionItemPairListCopy) {
		if (collectionItemPairListCopy.isEmpty())
			return false;

		int found = -1;
		for (int i = 0; i < collectionItemPairListCopy.size(); i++) {
			ObjectValuePairForMap pair = collectionItemPairListCopy.get(i);
			ImmutablePair<Object, Object> objectPair =  pair.objectPair();
			if (objectPair == null)
				continue;

			if (Objects.equals(entry.getKey(), objectPair.getKey()) &&
					Objects.equals(entry.getValue(), objectPair.getValue())) {
				found = i;
				break;
			}
		}
		if (found != -1) {
			collectionItemPairListCopy.remove(found);
			return true;
		}
		return false;
	}

	/**
	 * Returns the first pair whose object equals obj, or null, and does not consume it, so
	 * repeated equal objects all resolve to the same Value.
	 */
	private static ObjectValuePair findPairInList(Object obj, List<ObjectValuePair> parameterObjectValuePairList) {
		return parameterObjectValuePairList.stream()
				.filter(pair -> Objects.equals(pair.object(), obj))
				.findFirst().orElse(null);
	}

	/**
	 * Finds a tracked pair whose key and value objects both equal the entry's; the pair's
	 * objectPair is read without a null guard.
	 */
	private static ObjectValuePairForMap findPairEntryInList(Map.Entry<?, ?> entry,
			List<ObjectValuePairForMap> parameterObjectValuePairList) {
		return parameterObjectValuePairList.stream()
				.filter(pair -> {
					ImmutablePair<Object, Object> objectPair =  pair.objectPair();
					return Objects.equals(objectPair.getKey(), entry.getKey()) &&
							Objects.equals(objectPair.getValue(), entry.getValue());
				})
				.findFirst().orElse(null);
	}

	/**
	 * Every item in values is cast to PairContent, so the list must hold only PAIR Values. The
	 * first item whose key and value Values match the pair's valuePair is removed.
	 */
	private static void removeValuePairFromList(List<Value> values, ObjectValuePairForMap pair) {
		if (values.isEmpty())
			return;

		ImmutablePair<Value, Value> valuePair =  pair.valuePair();
		int found = -1;
		for (int i = 0; i < values.size(); i++) {
			PairContent pairContent = (PairContent) values.get(i).getContent();
			if (Objects.equals(valuePair.getKey(), pairContent.getKey()) &&
					Objects.equals(valuePair.getValue(), pairContent.getValue())) {
				found = i;
				break;
			}
		}

		if (found != -1) {
			values.remove(found);
		}
	}

	/**
	 * Removes the first pair whose key and value objects equal the entry's, skipping pairs with no
	 * object pair; an empty list or no match changes nothing.
	 */
	private static void removeFromListBasedOnEntry(
			List<ObjectValuePairForMap> objectValuePairList, Map.Entry<?, ?> entry) {
		if (objectValuePairList.isEmpty())
			return;

		int found = -1;
		for (int i = 0; i < objectValuePairList.size(); i++) {
			ImmutablePair<Object, Object> objectPair  = objectValuePairList.get(i).objectPair();
			if (objectPair == null)
				continue;

			if (Objects.equals(objectPair.getKey(), entry.getKey()) &&
					Objects.equals(objectPair.getValue(), entry.getValue())) {
				found = i;
				break;
			}
		}

		if (found != -1) {
			objectValuePairList.remove(found);
		}
	}

	/**
	 * When a method on a collection variable returns one of its tracked items, for example a get
	 * on a list, the expected return Value takes over that item's content, type and generics so
	 * both describe the same element. Nothing changes if no pairs are tracked or none matches.
	 */
	private static void handlePossibleCollectionObjectReturn(
			Value valueExpectedToBeReturned, Value localVariableValue, Object returnValue) {
		Content content = localVariableValue.getContent() == null ? localVariableValue.getSuggestedContent() :
				localVariableValue.getContent();
		// The variable's content is cast to CollectionContent without a check; the caller only
		// requires the variable's type to be a collection.
		CollectionContent collectionContent = (CollectionContent) content;

		List<ObjectValuePair> objectValuePairs = collectionContent.getItemObjectValuePairList();
		List<ObjectValuePairForMap> objectValuePairsForMap = collectionContent.getItemObjectValuePairForMapList();

		if (objectValuePairs.isEmpty() && objectValuePairsForMap.isEmpty())
			return;

		Value matchedValue = findMatchedValueBasedOnObject(returnValue, objectValuePairs,
				objectValuePairsForMap, localVariableValue.getValueType());
		if (matchedValue == null)
			return;

		valueExpectedToBeReturned.setContent(matchedValue.getContent());
		valueExpectedToBeReturned.setSuggestedContent(matchedValue.getContent());
		valueExpectedToBeReturned.setIxnevioType(matchedValue.getIxnevioType());
		valueExpectedToBeReturned.setValueType(matchedValue.getValueType());
		valueExpectedToBeReturned.setGenericValueType(matchedValue.getGenericValueType());
	}

	/**
	 * For map types each tracked entry is checked key first, then value, and the first match in
	 * list order wins, returning the Value on that side. For other types the first pair with an
	 * equal object wins. Returns null when nothing matches.
	 */
	private static Value findMatchedValueBasedOnObject(Object returnObject,
			List<ObjectValuePair> objectValuePairs,
			List<ObjectValuePairForMap> objectValuePairsForMap, String valueType) {
		if (TypeUtil.isMap(valueType)) {
			for (ObjectValuePairForMap objectValuePair : objectValuePairsForMap) {
				ImmutablePair<Object, Object> keyPair = objectValuePair.objectPair();
				ImmutablePair<Value, Value> valuePair = objectValuePair.valuePair();
				if (Objects.equals(keyPair.getLeft(), returnObject))
					return valuePair.getLeft();
				else if	(Objects.equals(keyPair.getRight(), returnObject))
					return valuePair.getRight();
			}
		} else {
			for (ObjectValuePair objectValuePair : objectValuePairs) {
				if (Objects.equals(objectValuePair.object(), returnObject))
					return objectValuePair.value();
			}
		}

		return null;
	}

	/**
	 * Catches every Throwable, Errors included, logs a one-line summary and then the stack trace,
	 * and returns null. A null result therefore means either that conversion produced null or that
	 * it failed.
	 */
	public static Object convertValueToObjectCatchingException(Value value) {
		try {
			return convertValueToObject(value, true);
		} catch (Throwable e) {
			log.error("Could not convert value to object. value uuid: {}, value type: {}, error message - {}",
					value.getUuid(), value.getValueType(), e.getMessage());
			log.error("Could not convert value to object. Exception", e);
		}

		return null;
	}

	/**
	 * Falls back to a no-argument constructor only when conversion gives null. That fallback also
	 * rewrites the Value's suggested content to a no-argument NewInstanceContent and stores the
	 * new object on it.
	 */
	public static Object convertValueToObjectOrCreateDefault(Value value) {
		Object obj = convertValueToObjectCatchingException(value);
		if (obj != null)
			return obj;

		return createObjectUsingDefaultConstructor(value);
	}

	private static Object createObjectUsingDefaultConstructor(Value value) {
		String valueType = value.getValueType();
		// Without a default constructor there is nothing to call, so null is returned and the
		// Value is left as it was.
		if (!RealMethodCallerUtil.hasDefaultConstructor(valueType)) {
			return null;
		}

		Object obj = RealMethodCallerUtil.callRealConstructor(valueType, new ArrayList<>(), null);
		NewInstanceContent newInstanceContent = new NewInstanceContent(valueType, new ArrayList<>());
		value.setSuggestedContent(newInstanceContent);
		value.changeObjectReturnedUsingReflection(obj);
		return obj;
	}

	/**
	 * Shorthand that always reuses and caches real objects.
	 */
	public static Object convertValueToObject(Value value) {
		return convertValueToObject(value, true);
	}



	/**
	 * CLASS values resolve to a Class by name before anything else. Any other value with a cached
	 * real object returns it, except ARRAY and COLLECTION, whose handlers decide for themselves.
	 * Otherwise the IxnevioType picks a builder. A non-null result is cached on the Value only
	 * when useExistingObject is true. Passing false still returns cached objects of the other
	 * types.
	 */
	public static Object convertValueToObject(Value value, boolean useExistingObject) {
		if (value.getIxnevioType() == IxnevioType.CLASS) {
			String className = findClassName(value);
			// A blank name or "void" names no loadable class, so null comes back instead of a
			// lookup.
			if (StringUtils.isBlank(className) || "void".equals(className))
				return null;
			
			return TypeUtil.getClassByValueType(className);
		} 

		if (value.getObjectReturnedUsingReflection() != null && 
				value.getIxnevioType() != IxnevioType.ARRAY &&
				value.getIxnevioType() != IxnevioType.COLLECTION)
			return value.getObjectReturnedUsingReflection();

		Object instanceObject = null;
		switch (value.getIxnevioType()) {
		case ENUM:
			instanceObject = createInstanceFromEnumValue(value);
			break;
		case ARRAY:
			instanceObject = createInstanceFromArrayValue(value, useExistingObject);
			break;
		case COLLECTION:
			instanceObject = createInstanceFromCollectionValue(value, useExistingObject);
			break;
		case PAIR:
			instanceObject = createInstanceFromPairValue(value);
			break;
		case OPTIONAL:
			instanceObject = createInstanceFromOptionalValue(value);
			break;
		case BASIC:
			// Basic values are their own content value; content is preferred and suggested content
			// is used only when content is null.
			instanceObject = value.getContent() == null ? 
				value.getSuggestedContentValue() : value.getContentValue();
			break;
		case THIS:
			// Only a NewInstanceContent held in content, not in suggested content, can rebuild a
			// THIS value; anything else yields null without caching.
			if (value.getContent() instanceof NewInstanceContent newInstanceContent) {
				instanceObject = RealMethodCallerUtil.makeCallToRealConstructor(newInstanceContent, null);
			} else {
				return null;
			}
			break;
		case MOCK:
			instanceObject = createInstanceFromMockValue(value);
			break;
		case OBJECT:
		case UNKNOWN:
			// OBJECT and UNKNOWN values are built only from ObjectContent in either slot;
			// createInstanceFromObjectValue then prefers content.
			if (!(value.getSuggestedContent() instanceof ObjectContent) &&
					!(value.getContent() instanceof ObjectContent))
				return null;

			instanceObject = createInstanceFromObjectValue(value);
			break;
		// Any type without a case here, NULL among them, converts to null.
		default:
			return null;
		}

		if (instanceObject != null && useExistingObject) {
			value.changeObjectReturnedUsingReflection(instanceObject);
		}
		return instanceObject;
	}


	/**
	 * Reads the content value, or the suggested content value when content gives null, and returns
	 * its string form; null when both are null.
	 */
	public static String findClassName(Value value) {
		Object contentValue = value.getContentValue() == null ? 
				value.getSuggestedContentValue() : value.getContentValue();
		if (contentValue == null)
			return null;

		return contentValue.toString();
	}

	/**
	 * Arrays whose items are basic or enum, including Object[] values the check below narrows to
	 * such a type, are built from the item contents unless a cached array may be reused. Other
	 * arrays are assembled only from the items' own real objects.
	 */
	private static Object createInstanceFromArrayValue(Value value, boolean useExistingObject) {
		if (isArrayBasicTypeOrEnumTypeCheckingObjectArray(value)) {
			if (useExistingObject && value.getObjectReturnedUsingReflection() != null)
				return value.getObjectReturnedUsingReflection();

			return constructArrayObjectFromContent(value);
		} else {
			return constructArrayObjectWithExistingItemObjects(value);
		}
	}

	/**
	 * Returns null when there is no ArrayContent, when any item lacks a real object, or when there
	 * are no items. The element type comes from the first item's valueType, else from the array's
	 * component type. Items are placed in the order values() yields them.
	 */
	private static Object constructArrayObjectWithExistingItemObjects(Value arrayValue) {
		Content content = arrayValue.getContent() == null ? 
				arrayValue.getSuggestedContent() : arrayValue.getContent();
		if (!(content instanceof ArrayContent arrayContent))
			return null;

		Collection<Value> arrayValues = arrayContent.getValues().values();
		if (!arrayValues.stream().allMatch(v -> v.getObjectReturnedUsingReflection() != null))
			return null;
		
		int size = arrayValues.size();
		if (size == 0)
			return null;

		Value firstElement = arrayValues.iterator().next();
		String valueType = firstElement.getValueType();
		if (valueType == null)
			valueType = TypeUtil.arrayType(arrayValue.getValueType());

		// Only the first item's runtime class is compared with the element type before the array
		// is created.
		if (!ClassUtil.isSecondClassInheritsFromFirstOrSame(valueType, firstElement.getObjectReturnedUsingReflection()
				.getClass().getTypeName()))
			return null;

		Object arrayObject = Array.newInstance(ClassUtil.getClass(valueType), size);
		int count = 0;
		for (Value value : arrayValues) {
			Array.set(arrayObject, count++, value.getObjectReturnedUsingReflection());
		}

		return arrayObject;
	}

	/**
	 * Returns true for basic or enum array types. For an Object[] it finds the most general item
	 * type: e.g. items of Integer then Number settle on Number. If that type is basic or enum, the
	 * Value's own type is rewritten to it, such as java.lang.Integer[], as a side effect. An empty
	 * Object[] content counts as true; a missing item type or unrelated item types give false.
	 */
	private static boolean isArrayBasicTypeOrEnumTypeCheckingObjectArray(Value value) {
		String type = value.getValueType();
		boolean b = TypeUtil.isArrayBasicType(type) || TypeUtil.isArrayEnumType(type);
		if (b)
			return true;

		//TODO: need to consider multiple super class
		String arrayType = TypeUtil.arrayType(type);
		if ("java.lang.Object".equals(arrayType) && type.endsWith("[]")) {
			Content content = value.getContent() == null ? value.getSuggestedContent() : value.getContent();
			if (content instanceof ArrayContent arrayContent) {
				Set<Map.Entry<Integer, Value>> entrySet = arrayContent.getValues().entrySet();
				if (entrySet.isEmpty())
					return true;

				Iterator<Map.Entry<Integer, Value>> iterator = entrySet.iterator();
				String itemType = iterator.next().getValue().getValueType();
				if (itemType == null)
					return false;
				while (iterator.hasNext()) {
					String itemType0 = iterator.next().getValue().getValueType();
					if (itemType0 == null)
						return false;
					// If the next type does not extend the current one, the current one must
					// extend the next, and the wider type is kept; types on separate inheritance
					// lines end the check with false.
					if (!ClassUtil.isSecondClassInheritsFromFirstOrSame(itemType, itemType0)) {
						if (ClassUtil.isSecondClassInheritsFromFirstOrSame(itemType0, itemType))
							itemType = itemType0;
						else
							return false;
					}
				}

				b = TypeUtil.isBasicType(itemType) || TypeUtil.isEnum(itemType);
				if (b)
					value.setValueType(itemType + "[]");
			}

		}
		return b;
	}


	/**
	 * With useExistingObject the cached real object is returned as is, possibly null, with no
	 * rebuilding. Otherwise a new container is filled from the item Values through
	 * extractListData, using content or else suggested content.
	 */
	private static Object createInstanceFromCollectionValue(Value value, boolean useExistingObject) {
		if (useExistingObject)
			return value.getObjectReturnedUsingReflection();

		CollectionContent collectionContent = (CollectionContent) (value.getContent() == null ?
			value.getSuggestedContent() : value.getContent());
		List<Value> values = collectionContent.getValues();
		return extractListData(value, values);
	}

	/**
	 * The content value may be an Enum or a string; either way the constant's name is resolved
	 * with Enum.valueOf on the loaded class. An unknown name is logged and gives null.
	 */
	private static Object createInstanceFromEnumValue(Value value) {
		Object contentValue = value.getContentValue() == null ? value.getSuggestedContentValue()
				: value.getContentValue();
		if (contentValue == null)
			return null;

		Class enumClass = TypeUtil.loadClass(value.getValueType());
		try {
			String strEnumValue = contentValue instanceof Enum ? ((Enum) contentValue).name() : 
				contentValue.toString();
			return Enum.valueOf(enumClass, strEnumValue);
		} catch (IllegalArgumentException ex) {
			log.warn("Could not get enum value " + contentValue, ex);
			return null;
		}
	}

	/**
	 * Only a PairContent held in content whose key and value are both BASIC or ENUM becomes an
	 * ImmutablePair of converted objects. Anything else gives null, which extractListData's map
	 * branch handles by converting the PairContent sides itself.
	 */
	private static Object createInstanceFromPairValue(Value value) {
		if (!(value.getContent() instanceof PairContent pairContent))
			return null;

		if (pairContent.getKey() == null || (pairContent.getKey().getIxnevioType() != IxnevioType.BASIC &&
					pairContent.getKey().getIxnevioType() != IxnevioType.ENUM) ||
			pairContent.getValue() == null || (pairContent.getValue().getIxnevioType() != IxnevioType.BASIC &&
					pairContent.getValue().getIxnevioType() != IxnevioType.ENUM))
			return null;

		return new ImmutablePair<>(
				ValueObjectConversionUtil.convertValueToObject(pairContent.getKey()),
				ValueObjectConversionUtil.convertValueToObject(pairContent.getValue()));
	}

	/**
	 * Reads only content, not suggested content. A NULL inner value gives Optional.empty(), an
	 * inner RegularContent gives Optional.ofNullable of its value, and any other inner content
	 * gives null.
	 */
	private static Object createInstanceFromOptionalValue(Value value) {
		if (!(value.getContent() instanceof OptionalContent optionalContent))
			return null;

		Value optionalValue = optionalContent.getValue();
		if (optionalValue.getIxnevioType() == IxnevioType.NULL)
			return Optional.empty();

		if (optionalValue.getContent() instanceof RegularContent) {
			return Optional.ofNullable(optionalValue.getContentValue());
		} else
			return null;
	}

	/**
	 * Mockito's stubOnly mode means the mock records no invocations; the mock is named when the
	 * Value carries a mock name, and a MockitoException is logged and turns into null.
	 */
	private static Object createInstanceFromMockValue(Value value) {
		MockSettings mockSettings = Mockito.withSettings();
		if (value.getNameForMock() != null)
			mockSettings.name(value.getNameForMock());
		mockSettings.stubOnly();

		try {
			return Mockito.mock(TypeUtil.loadClass(value.getValueType()), mockSettings);
		} catch (MockitoException ex) {
			log.error("Could not create mock for class " + value.getValueType(), ex);
			return null;
		}


	}

	/**
	 * Prefers content over suggested content, so at least one must be set, and dispatches on the
	 * content's type string. Only the three recipe kinds shown can be built; any other kind
	 * returns null.
	 */
	public static Object createInstanceFromObjectValue(Value value) {
		Content content = value.getContent() != null ? value.getContent() : value.getSuggestedContent();
		Object o;
		switch (content.getType()) {
			case "new":
				o = createInstanceObjectWithParamsForNewInstanceContent((NewInstanceContent) content);
				break;
			case "builder":
				o = constructObjectFromBuilderContent((BuilderContent) content);
				break;
			case "static_method_return":
				o = constructObjectFromStaticMethodReturnContent((StaticMethodReturnContent) content);
				break;
			default:
				o = null;
				break;
		}
		
		return o;
	}

	/**
	 * Calls the target's constructor with the parameters' Values, then applies each recorded
	 * property through its setter. A null instance or any failed setter gives null, discarding an
	 * object that may already be partly set.
	 */
	public static Object createInstanceObjectWithParamsForNewInstanceContent(NewInstanceContent content) {
		String className = content.getTarget();
		List<ParameterExercised> parameters = content.getParameters();
		List<Value> parameterValues = parameters.stream().map(ParameterExercised::getValue).toList();
		Object instance = RealMethodCallerUtil.callRealConstructor(className, parameterValues, null);
		if (instance == null)
			return null;

		Map<String, Value> propertiesMap = content.getPropertiesMap();
		if (!callSetterMethods(className, propertiesMap, instance))
			return null;

		return instance;
	}


	/**
	 * The content's items are copied into a TreeMap so they are visited by index. Each key is used
	 * as an index into an array sized by the entry count, so keys are expected to run from 0 to
	 * size-1; keys {0, 1, 2} fill a three-element array. The cast to ArrayContent happens before
	 * the type check.
	 */
	public static Object constructArrayObjectFromContent(Value value) {
		TreeMap<Integer, Value> values = new TreeMap<>(((ArrayContent)
				(value.getContent() == null ? value.getSuggestedContent() : value.getContent())).getValues());

		if (!TypeUtil.isArray(value.getValueType()))
			return null;

		String type = TypeUtil.arrayType(value.getValueType());
		int size = values.size();
		Object instanceObject = createArrayObjectForType(type, size);

		// Enum items must hold the constant name as a String content value. Other items pass
		// through InstructionHandlerUtil.getCorrectValue with the item's own valueType before
		// Array.set stores them.
		boolean isEnumType = TypeUtil.isArrayEnumType(value.getValueType());
		for (Map.Entry<Integer, Value> entry :  values.entrySet()) {
			if (isEnumType) {
				Class arrayClass = ClassUtil.getClass(type);
				Array.set(instanceObject, entry.getKey(),
						Enum.valueOf(arrayClass, (String) entry.getValue().getContentValue()));

			} else {
				Array.set(instanceObject, entry.getKey(),
						InstructionHandlerUtil.getCorrectValue(entry.getValue().getContentValue(),
								entry.getValue().getValueType()));
			}
		}

		return instanceObject;
	}

	/**
	 * The eight primitive names get primitive arrays directly. Any other name is resolved through
	 * ClassUtil.getClass and Array.newInstance, so "java.lang.String" with size 3 gives a
	 * String[3].
	 */
	public static Object createArrayObjectForType(String type, int size) {
		Object instanceObject;
		switch (type) {
		case "byte":
			instanceObject = new byte[size];
			break;
		case "boolean":
			instanceObject = new boolean[size];
			break;
		case "int":
			instanceObject = new int[size];
			break;
		case "char":
			instanceObject = new char[size];
			break;
		case "double":
			instanceObject = new double[size];
			break;
		case "float":
			instanceObject = new  float[size];
			break;
		case "short":
			instanceObject = new short[size];
			break;
		case "long":
			instanceObject = new long[size];
			break;
		default:
			Class<?> arrayClass = ClassUtil.getClass(type);
			instanceObject = Array.newInstance(arrayClass, size);
			break;
		}
		return instanceObject;
	}

	/**
	 * Reproduces a builder chain. A static builder() call on the target comes first, then one call
	 * per builder property, where the property key is the method name and the property Value is
	 * its single argument, and each call's return becomes the receiver of the next. build()
	 * follows, then any setters. A failed step anywhere gives null.
	 */
	public static Object constructObjectFromBuilderContent(BuilderContent builderContent) {
		String className = builderContent.getTarget();
		Map<String, Value> builderProperties = builderContent.getBuilderProperties();
		Map<String, Value> setterPropertiesMap = builderContent.getPropertiesMap();

		MethodInvokerResult result = RealMethodCallerUtil.callRealMethodWithoutSettingContent(
				className, null, "builder", new ArrayList<>());
		if (!result.isHadSuccess())
			return null;

		// The builder class name is taken once from the first builder's runtime class; every later
		// property call and build() is resolved against that class name.
		String builderClassName = result.getMethodInvokerReturn().getClass().getTypeName();
		for (Map.Entry<String, Value> entry : builderProperties.entrySet()) {
			List<Value> parameterValues = new ArrayList<>();
			parameterValues.add(entry.getValue());
			result = RealMethodCallerUtil.callRealMethodWithoutSettingContent(
					builderClassName, result.getMethodInvokerReturn(), entry.getKey(), parameterValues);
			if (!result.isHadSuccess())
				return null;
		}

		result = RealMethodCallerUtil.callRealMethodWithoutSettingContent(
				builderClassName, result.getMethodInvokerReturn(), "build", new ArrayList<>());
		if (!result.isHadSuccess())
			return null;

		Object obj = result.getMethodInvokerReturn();
		if (!setterPropertiesMap.isEmpty() && !callSetterMethods(className, setterPropertiesMap, obj))
			return null;

		return obj;
	}

	/**
	 * For each property it looks up the setter through the cached ClassWrapper, converts the Value
	 * to an object, stores that object on the Value, and invokes the setter with the Value. It
	 * stops at the first missing setter or failed call and returns false, leaving earlier setters
	 * applied. An empty map returns true.
	 */
	private static boolean callSetterMethods(String className, Map<String, Value> setterMap, Object obj) {
		ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(className);

		for (Map.Entry<String, Value> entry : setterMap.entrySet()) {
			String attribute = entry.getKey();
			PropertyDescriptor propertyDescriptor = classWrapper.getSetterDescriptor(attribute, true);
			if (propertyDescriptor == null)
				return false;

			String setterName = propertyDescriptor.getWriteMethod().getName();
			List<Value> parameterValues = new ArrayList<>();
			Value valueToSet = entry.getValue();
			// Converting first and caching on the Value lets the reflective call that follows use
			// the Value's real object as its argument.
			Object objectToSet = ValueObjectConversionUtil.convertValueToObject(valueToSet);
			valueToSet.changeObjectReturnedUsingReflection(objectToSet);
			parameterValues.add(valueToSet);
			MethodInvokerResult result = RealMethodCallerUtil.callRealMethodWithoutSettingContent(
					className, obj, setterName, parameterValues);
			if (!result.isHadSuccess())
				return false;
		}

		return true;
	}

	/**
	 * Calls the recorded static method with a null receiver and the parameters' Values, then
	 * applies any recorded setters to the result; a failed call or setter gives null.
	 */
	public static Object constructObjectFromStaticMethodReturnContent(
			StaticMethodReturnContent staticMethodReturnContent) {
		String className = staticMethodReturnContent.getTarget();
		String methodName = staticMethodReturnContent.getMethod();
		Map<String, Value> propertiesMap = staticMethodReturnContent.getPropertiesMap();
		List<ParameterExercised> parameters = staticMethodReturnContent.getParameters();
		List<Value> parameterValues = parameters.stream().map(ParameterExercised::getValue).toList();

		MethodInvokerResult result = RealMethodCallerUtil.callRealMethodWithoutSettingContent(
				className, null, methodName, parameterValues);
		if (!result.isHadSuccess())
			return null;

		Object obj = result.getMethodInvokerReturn();
		if (!propertiesMap.isEmpty() && !callSetterMethods(className, propertiesMap, obj))
			return null;

		return obj;
} 

	/**
	 * Records a real return value into the expected Value, choosing the case by the runtime class
	 * in this order: null, basic, basic array or empty Object[], enum array, other typed array,
	 * declared collection, enum, Class, Optional, then an object fallback. Every path except the
	 * iterator one ends by storing the returned object and calling valueUpdated.
	 */
	public static void setReturnValueContentBasedOnRealMethodCall(
			String className, Value localVariableValue, String methodName, List<Value> parameterValues,
			Object returnValue, Value valueExpectedToBeReturned, 
			CreateExpressionForStaticCallResult createExpressionForStaticCallResult) {
		// A null return clears both content slots; the real object is set to null at the end like
		// in the other cases.
		if (returnValue == null) {
			valueExpectedToBeReturned.setIxnevioType(IxnevioType.NULL);
			valueExpectedToBeReturned.setSuggestedContent(null);
			valueExpectedToBeReturned.setContent(null);
		} else if (TypeUtil.isBasicType(returnValue.getClass().getTypeName())) {
			valueExpectedToBeReturned.setIxnevioType(IxnevioType.BASIC);

			// This is needed for methods that claims to return Object. E.g.
			// Class.getComponentType()
			if (valueExpectedToBeReturned.getValueType() == null ||
					TypeUtil.isObjectClass(valueExpectedToBeReturned.getValueType())) {
				valueExpectedToBeReturned.setValueType(returnValue.getClass().getTypeName());
			}
			valueExpectedToBeReturned.setContent(RegularContent.create(returnValue));
			// In the basic, enum, Class and Optional cases content is always replaced, but
			// suggested content only when one already exists, so a Value that had none keeps none.
			if (valueExpectedToBeReturned.getSuggestedContent() != null)
				valueExpectedToBeReturned.setSuggestedContent(RegularContent.create(returnValue));
		} else if (TypeUtil.isArrayBasicType(returnValue.getClass().getTypeName()) || 
				isArrayOfEmptyArrayObject(returnValue)) { // TODO: multi dimension??
			valueExpectedToBeReturned.setValueType(returnValue.getClass().getTypeName());
			valueExpectedToBeReturned.setSuggestedContent(
					new ArrayContent(createMapValueForArrayBasicType(returnValue, 
							valueExpectedToBeReturned.getUuid())));
		} else if (TypeUtil.isArrayEnumType(returnValue.getClass().getTypeName())) {
			valueExpectedToBeReturned.setValueType(returnValue.getClass().getTypeName());
			// Enum array items get ENUM type and the constant names, but no uuids.
			valueExpectedToBeReturned.setSuggestedContent(
					new ArrayContent(createMapValueForEnumArray(returnValue, returnValue.getClass().getTypeName())));
		} else if (TypeUtil.isArray(returnValue.getClass().getTypeName()) && 
				!TypeUtil.isObjectClass(TypeUtil.arrayType(returnValue.getClass().getTypeName()))) {
			handleObjectArrayCase(valueExpectedToBeReturned, returnValue, localVariableValue, methodName, parameterValues);
		} else if (TypeUtil.isCollection(valueExpectedToBeReturned.getValueType()) &&
				!Mockito.mockingDetails(returnValue).isMock()) {

			List<Value> list = createListValueForCollection(
					className, methodName, parameterValues, returnValue, valueExpectedToBeReturned);
			CollectionContent collectionContent = new CollectionContent(list);
			valueExpectedToBeReturned.setSuggestedContent(collectionContent);			
		} else if (TypeUtil.isEnum(returnValue.getClass().getName())) {
			// The enum constant is stored by name, and the type is set from the runtime class,
			// which may be more specific than the declared one.
			String strEnumValue = returnValue instanceof Enum ? ((Enum) returnValue).name() : 
				returnValue.toString();
			valueExpectedToBeReturned.setIxnevioType(IxnevioType.ENUM);
			valueExpectedToBeReturned.setValueType(returnValue.getClass().getName());
			valueExpectedToBeReturned.setContent(RegularContent.create(strEnumValue));
			if (valueExpectedToBeReturned.getSuggestedContent() != null)
				valueExpectedToBeReturned.setSuggestedContent(RegularContent.create(strEnumValue));
		} else if (TypeUtil.isClassType(returnValue.getClass().getName())) {
			// A Class return is stored by its type name; the IxnevioType is not changed here.
			valueExpectedToBeReturned.setContent(RegularContent
					.create(returnValue instanceof Class<?> clazz ? clazz.getTypeName() : null));
			if (valueExpectedToBeReturned.getSuggestedContent() != null)
				valueExpectedToBeReturned.setSuggestedContent(RegularContent
						.create(returnValue instanceof Class<?> clazz ? clazz.getTypeName() : null));
		} else if (TypeUtil.isOptional(returnValue.getClass().getName())) {
			Value v = createOptionalContentValue(returnValue, methodName, parameterValues);
			
			valueExpectedToBeReturned.setContent(OptionalContent.create(v));
			if (valueExpectedToBeReturned.getSuggestedContent() != null)
				valueExpectedToBeReturned.setSuggestedContent(OptionalContent.create(v));
		} else {
			// An iterator taken from a collection variable is recorded as an IteratorContent over
			// that variable, and the method returns early without storing the real iterator
			// object.
			if (localVariableValue != null && 
					localVariableValue.getIxnevioType() == IxnevioType.COLLECTION &&
					valueExpectedToBeReturned.getIxnevioType() == IxnevioType.ITERATOR) {
				valueExpectedToBeReturned.setContent(new IteratorContent(localVariableValue));
				if (valueExpectedToBeReturned.getSuggestedContent() != null)
					valueExpectedToBeReturned.setSuggestedContent(new IteratorContent(localVariableValue));

				valueExpectedToBeReturned.valueUpdated();
				return;
			} else if (localVariableValue != null && 
					TypeUtil.isCollection(localVariableValue.getValueType()) && 
					valueExpectedToBeReturned.getIxnevioType() == IxnevioType.UNKNOWN ) {
				handlePossibleCollectionObjectReturn(valueExpectedToBeReturned, localVariableValue, returnValue);
			} else if (valueExpectedToBeReturned.getIxnevioType() != IxnevioType.OBJECT) {
				handleNonObjectContent(valueExpectedToBeReturned, className, methodName, 
						localVariableValue, parameterValues, createExpressionForStaticCallResult);
			}
		}

		// The real object is stored after the content so the Value ends holding both the
		// description and the object it describes.
		valueExpectedToBeReturned.changeObjectReturnedUsingReflection(returnValue);
		valueExpectedToBeReturned.valueUpdated();
	}

	/**
	 * With parameter values and a receiver, suggested content becomes an ArrayContent whose items
	 * each refer back to the call and their index. Null parameter values give an empty
	 * ArrayContent, the same convention handleNonObjectContent uses for field reads. With
	 * parameters but no receiver nothing changes.
	 */
	private static void handleObjectArrayCase(Value valueExpectedToBeReturned, Object returnValue, Value localVariableValue,
			String methodName, List<Value> parameterValues) {
		if (parameterValues != null) {
			List<ParameterExercised> methodParameters = parameterValues.stream()
					.map(v -> new ParameterExercised(null, v)).toList();
			if (localVariableValue != null && returnValue.getClass().isArray()) {
				MethodReturnContentFromValue arrayReturnReflectionCallContent = new MethodReturnContentFromValue(
						valueExpectedToBeReturned.getValueType(), localVariableValue, methodName, methodParameters);
				ArrayContent arrayContent = new ArrayContent(constructArrayItemList(
						valueExpectedToBeReturned.getUuid(), arrayReturnReflectionCallContent, returnValue));
				arrayContent.setArrayReturnFromReflectionCall(arrayReturnReflectionCallContent);
				valueExpectedToBeReturned.setSuggestedContent(arrayContent);
				valueExpectedToBeReturned.setIxnevioType(IxnevioType.ARRAY);
			}
		} else {
			valueExpectedToBeReturned.setSuggestedContent(new ArrayContent());
			valueExpectedToBeReturned.setIxnevioType(IxnevioType.ARRAY);
		}
	}

	/**
	 * Builds one item per index, each holding an ArrayReturnItemReflectionCallContent for its
	 * index. The item type comes from the declared array type in the call content, so "Foo[]"
	 * gives items of type Foo, and UNKNOWN is replaced by OBJECT. Uuids are arrayUuid plus "-item"
	 * plus the index, and each item also holds its real element.
	 */
	private static Map<Integer, Value> constructArrayItemList(String arrayUuid,
			MethodReturnContentFromValue arrayReturnReflectionCallContent, Object arrayObject) {
		int size = Array.getLength(arrayObject);
		Map<Integer, Value> values = new TreeMap<>();
		String valueType = TypeUtil.arrayType(arrayReturnReflectionCallContent.getTarget());
		IxnevioType ixnevioType = IxnevioType.getIxnevioType(valueType);
		boolean okToUseObject = arrayObject != null && arrayObject.getClass().isArray();
		for (int i = 0; i < size; i++) {
			Content content = new ArrayReturnItemReflectionCallContent(arrayUuid, arrayReturnReflectionCallContent,
					i);
			Value itemValue = Value.builder()
					.content(content)
					.valueType(valueType)
					.ixnevioType(ixnevioType == IxnevioType.UNKNOWN ? IxnevioType.OBJECT : ixnevioType)
					.uuid(arrayUuid + ITEM_STRING + i)
					.build();
			if (okToUseObject)
				itemValue.changeObjectReturnedUsingReflection(Array.get(arrayObject, i));
			values.put(i, itemValue);
		}

		return values;
	}


	/**
	 * True only when the runtime class is an Object-array type and the array has no elements.
	 */
	private static boolean isArrayOfEmptyArrayObject(Object returnObject) {
		if (!TypeUtil.isArrayObjectClass(returnObject.getClass().getTypeName()))
			return false;

		return returnObject instanceof Object[] array && array.length == 0;
	}

	/**
	 * An empty Optional gives a NULL Value. For a method named "of" or "ofNullable", whatever the
	 * class, the first argument's Value is reused, so the Optional points at the same Value.
	 * Otherwise a new Value is built from the contained object, with RegularContent only when that
	 * object is BASIC.
	 */
	private static Value createOptionalContentValue(Object returnValue, String methodName, List<Value> parameterValues) {
		Optional<?> optional = (Optional<?>) returnValue;
		Value v;
		if (optional.isEmpty()) {
			v = Value.builder().ixnevioType(IxnevioType.NULL).build();
		} else if (methodName.equals("of") || methodName.equals("ofNullable")) {
			v = parameterValues == null ? null : parameterValues.get(0);
		} else {
			IxnevioType ixnevioType = IxnevioType.getIxnevioType(optional.get().getClass().getTypeName());
			v = Value.builder().valueType(optional.get().getClass().getTypeName()) 
					.content(ixnevioType == IxnevioType.BASIC ? RegularContent.create(optional.get()) : null)
					.objectReturnedUsingReflection(optional.get())
					.ixnevioType(ixnevioType)
					.build();
		}
		return v;
	}


	/**
	 * Null parameter values mean a static field read, recorded as StaticFieldReturnContent.
	 * Otherwise a receiver gives a MethodReturnContentFromValue, and no receiver gives a
	 * StaticMethodReturnContent that carries the static call result. Every path sets the type to
	 * OBJECT.
	 */
	private static void handleNonObjectContent(Value valueExpectedToBeReturned, String className, String methodName,
			Value localVariableValue, List<Value> parameterValues,
			CreateExpressionForStaticCallResult createExpressionForStaticCallResult) {
		if (parameterValues == null) {
			valueExpectedToBeReturned.setIxnevioType(IxnevioType.OBJECT);
			valueExpectedToBeReturned.setSuggestedContent(new StaticFieldReturnContent(className, methodName));
		} else {
			List<ParameterExercised> methodParameters = parameterValues.stream()
					.map(v -> new ParameterExercised(null, v)).toList();
			if (localVariableValue != null) {
				valueExpectedToBeReturned.setSuggestedContent(new MethodReturnContentFromValue(
						valueExpectedToBeReturned.getValueType(), localVariableValue, methodName, methodParameters));
			} else {
				StaticMethodReturnContent staticMethodReturnContent = new StaticMethodReturnContent(
						className, methodName, methodParameters);
				staticMethodReturnContent.setCreateExpressionForStaticCallResult(createExpressionForStaticCallResult);
				valueExpectedToBeReturned.setSuggestedContent(staticMethodReturnContent);
			}
			
			valueExpectedToBeReturned.setIxnevioType(IxnevioType.OBJECT);
		}
	}

	/**
	 * Returns an index-to-Value map of BASIC items, empty for a non-array input. Array.get boxes
	 * primitive elements, and the element type comes from the array type, so an int[] gives items
	 * of type "int" with uuids uuid-item0, uuid-item1 and so on.
	 */
	public static Map<Integer, Value> createMapValueForArrayBasicType(Object returnValue, String uuid) {
		Map<Integer, Value> mapValues = new HashMap<>();
		if (!returnValue.getClass().isArray())
			return mapValues;

		int length = Array.getLength(returnValue);
		String arrayType = TypeUtil.arrayType(returnValue.getClass().getTypeName());
		for (int i = 0; i < length; i++) {
			Object obj = Array.get(returnValue, i);
			createValueAndAdd(obj, mapValues, i, arrayType, uuid);
		}			

		return mapValues;
	}


	private static void createValueAndAdd(Object obj, Map<Integer, Value> mapValues, 
			int count, String type, String uuid) {
		Value value = Value.builder().ixnevioType(IxnevioType.BASIC)
				.valueType(type)
				.content(RegularContent.create(obj))
				.uuid(uuid + ITEM_STRING + count)
				.build();
		mapValues.put(count, value);
	}


	/**
	 * Walks the array as Object[] and stores each element's constant name, or its string form for
	 * a non-Enum element, as an ENUM item under its position.
	 */
	private static Map<Integer, Value> createMapValueForEnumArray(Object returnValue, String type) {
		Map<Integer, Value> mapValues = new HashMap<>();
		String enumType = TypeUtil.arrayType(type);
		int count = 0;
		for (Object obj : (Object[]) returnValue) {
			String strEnumValue = obj instanceof Enum ? ((Enum) obj).name() : obj.toString();
			Value value = Value.builder().ixnevioType(IxnevioType.ENUM)
					.valueType(enumType)
					.content(RegularContent.create(strEnumValue)).build();
			mapValues.put(count++, value);
		}			

		return mapValues;
	}

	/**
	 * For List.of or Set.of without a known generic, the first argument's type becomes the
	 * generic, e.g. a first String argument gives java.lang.String. && binds tighter than ||, so
	 * the two class and method pairs are alternatives, and the null and empty checks apply to
	 * both. With no generic at all the list stays empty.
	 */
	private static List<Value> createListValueForCollection(String className, String methodName,
			List<Value> parameterValues, Object returnValue, Value valueExpectedToBeReturned) {
		List<Value> list = new ArrayList<>();

		if (valueExpectedToBeReturned.getGenericValueType() == null &&
				(className.equals("java.util.List") && methodName.equals("of") ||
				className.equals("java.util.Set") && methodName.equals("of")) &&
				parameterValues != null && !parameterValues.isEmpty()) {
			valueExpectedToBeReturned.setGenericValueType(parameterValues.get(0).getValueType());
		}

		if (valueExpectedToBeReturned.getGenericValueType() != null) {
			if (TypeUtil.isMap(valueExpectedToBeReturned.getValueType())) {
				handleMapValues(list, valueExpectedToBeReturned, returnValue);
			} else {
				handleListValues(list, valueExpectedToBeReturned, returnValue);
			}
		}
		return list;
	}

	/**
	 * Takes the key and value types from the generic and turns each entry into a
	 * java.util.Map$Entry PAIR whose two sides both hold RegularContent, whatever their type.
	 * Returns with nothing added for a non-Map return or generics that cannot be split.
	 */
	private static void handleMapValues(List<Value> list, Value valueExpectedToBeReturned,
			Object returnValue) {
		if (!(returnValue instanceof Map))
			return;

		ImmutablePair<String, String> typePair = ClassUtil.extractMapKeyValuePairFromGenericValue(
				valueExpectedToBeReturned.getGenericValueType());
		if (typePair == null)
			return;

		IxnevioType type1 = getIxnevioType(typePair.getLeft());
		IxnevioType type2 = getIxnevioType(typePair.getRight());
		for (Map.Entry<?, ?> o : ((Map<?, ?>) returnValue).entrySet()) {
			Value v1 = Value.builder().ixnevioType(type1).valueType(typePair.getLeft())
					.content(RegularContent.create(o.getKey())).build();
			Value v2 = Value.builder().ixnevioType(type2)
					.valueType(typePair.getRight())
					.content(RegularContent.create(o.getValue())).build();
			Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR)
					.content(new PairContent(v1, v2))
					.valueType("java.util.Map$Entry")
					.genericValueType(valueExpectedToBeReturned.getGenericValueType())
					.build();
			list.add(pairValue);
		}
	}

	/**
	 * For a non-collection generic each element becomes one fixed item, a null element becomes a
	 * NULL item, and array elements are flattened into the list, so an element {1, 2} adds two
	 * items. A collection generic turns each inner collection into a COLLECTION item with its own
	 * suggested content.
	 */
	private static void handleListValues(List<Value> list, Value valueExpectedToBeReturned, 
			Object returnValue) {
		IxnevioType type = getIxnevioType(valueExpectedToBeReturned.getGenericValueType());
		if (!(returnValue instanceof Collection))
			return;

		if (type != IxnevioType.COLLECTION) {
			for (Object o : (Collection) returnValue) {
				if (o == null) 
					list.add(Value.builder().ixnevioType(IxnevioType.NULL).build());
				else if (o.getClass().isArray()) {
					for (int i = 0; i < Array.getLength(o); i++) {
						createBasicValueAndAdd(list, Array.get(o, i), type, valueExpectedToBeReturned.getGenericValueType());
					}
				} else {
					createBasicValueAndAdd(list, o, type, valueExpectedToBeReturned.getGenericValueType());
				}
			}
		} else { 
			String genericType = null;
			IxnevioType subType = IxnevioType.OBJECT;
			for (Object o : (Collection<?>) returnValue) {
				if (o == null) {
					list.add(Value.builder().ixnevioType(IxnevioType.NULL).build());
					continue;
				}
				List<Value> listValue = new ArrayList<>();
				for (Object obj : ((Collection<?>) o)) {
					// The inner element type is fixed by the first non-null element seen in any
					// inner collection and is kept for all later ones; the subtype starts as
					// OBJECT and turns into BASIC or ENUM from that type.
					if (genericType == null && obj != null)
						genericType = obj.getClass().getTypeName();
					if (genericType != null && TypeUtil.isBasicType(genericType)) {
						subType = IxnevioType.BASIC;
					} else if (genericType != null && TypeUtil.isEnum(genericType)) {
						subType = IxnevioType.ENUM;
					}
					
					createBasicValueAndAdd(listValue, obj, subType, genericType);
				}
				
				Value vc = Value.builder().ixnevioType(type)
					.valueType(valueExpectedToBeReturned.getGenericValueType())
					.suggestedContent(new CollectionContent(listValue)).build();
				list.add(vc);
			}
		}
	}

	/**
	 * Every item built here is fixed and holds its object as RegularContent, whatever type it is
	 * given.
	 */
	private static void createBasicValueAndAdd(List<Value> list, Object value, 
			IxnevioType type, String valueType) {
		Value v = Value.builder().ixnevioType(type).valueType(valueType)
				.content(RegularContent.create(value)).fixed(true).build();
		list.add(v);
	}

	/**
	 * Checks basic, then enum, then collection, and falls back to OBJECT, so unlike
	 * IxnevioType.getIxnevioType it never returns UNKNOWN.
	 */
	private static IxnevioType getIxnevioType(String type) {
		IxnevioType ixnevioType = IxnevioType.OBJECT;
		if (TypeUtil.isBasicType(type)) {
			ixnevioType = IxnevioType.BASIC;
		} else if (TypeUtil.isEnum(type)) {
			ixnevioType = IxnevioType.ENUM;
		} else if (TypeUtil.isCollection(type)) {
			ixnevioType = IxnevioType.COLLECTION;
		}
		return ixnevioType;
	}

	/**
	 * Fills a container from TypeUtil.constructContainer with converted items, which also caches
	 * each item's object. Sets and queues take every item, NULL ones included as null elements.
	 * Maps need each item to convert to an ImmutablePair or hold a PairContent. Other containers
	 * skip NULL items.
	 */
	public static Object extractListData(Value v, Collection<Value> values) {
		Object container = TypeUtil.constructContainer(v);

		if (container instanceof Set || container instanceof Queue) {
			for (Value value : values) {
				((Collection)container).add(convertValueToObject(value));
			}
			return container;
		} else  if (container instanceof Map map) {
			for (Value value : values) {
				ImmutablePair pc = (ImmutablePair) convertValueToObject(value);
				// A pair with object sides does not convert through createInstanceFromPairValue,
				// so its key and value are converted one by one here.
				if (pc == null && value.getContent() instanceof PairContent pairContent)
					pc = new ImmutablePair<>(convertValueToObject(pairContent.getKey()),
							convertValueToObject(pairContent.getValue()));
				map.put(pc.getKey(), pc.getValue());
			}
			return map;
		} else {
			for (Value value : values) {
				if (value.getIxnevioType() != IxnevioType.NULL) {
					((Collection) container).add(convertValueToObject(value));
				}
			}
			return container;
		} 
	}

	/**
	 * Gives a shallow copy of an array chosen by its class name. Primitive arrays are not
	 * Object[], so each needs its own cast; any other name, such as "java.lang.String[]", is cast
	 * to Object[].
	 */
	public static Object processArrayClone(String className, Object object) {
		return switch (className) {
		case "byte[]" -> ((byte[])object).clone();
		case "boolean[]" -> ((boolean[])object).clone();
		case "int[]" -> ((int[])object).clone();
		case "char[]" -> ((char[])object).clone();
		case "double[]" -> ((double[])object).clone();
		case "float[]" -> ((float[])object).clone();
		case "short[]" -> ((short[])object).clone();
		case "long[]" -> ((long[])object).clone();
		default -> ((Object[])object).clone();
		};
	}
}
