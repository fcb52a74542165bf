/*
 * Builds the sorted list of object-type filter labels for a deployment's inspect results. eval
 * casts its three arguments and keeps either all results or, with the simplified grid, only those
 * the success dictionary does not mark as failed. It then collects one localized type name per
 * distinct type-and-icon pair. Raw content items are skipped during that pass but recorded in an
 * AtomicBoolean, and after sorting up to two extra localized labels are appended: one when results
 * were filtered out and one when raw content items were seen. Those extra labels always sit after
 * the sorted names.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.ValueFieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.InspectBaseResultConstants;
import com.torneno.expr.server.fn.applicationdesigner.AppDesignerObjectTypeName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class GetObjectTypesImpl extends Function {

	public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_details_getObjectTypesImpl");

	private static final long serialVersionUID = 1L;
	/**
	 * Keyword order fixes the argument positions: value[0] results, value[1] success dictionary,
	 * value[2] grid flag.
	 */
	private static final String[] KEYWORDS =
		new String[] { "inspectBaseResults", "successDictionary", "useSimplifiedGrid" };
	/**
	 * Only an initial capacity hint for the two hash sets; it does not limit how many types can be
	 * collected.
	 */
	private static final int TYPICAL_NUM_DIFFERENT_TYPES = 40;
	private static final String BUNDLE_NAME = "design-deployments.resources";

	private final AppDesignerObjectTypeName appDesignerObjectTypeName;
	/**
	 * The list-of-InspectBaseResult type is resolved once in the constructor and reused for each
	 * cast.
	 */
	private final Type listOfInspectBaseResultType;

	public GetObjectTypesImpl(AppDesignerObjectTypeName appDesignerObjectTypeName) {
		setKeywords(KEYWORDS);
		this.appDesignerObjectTypeName = appDesignerObjectTypeName;
		listOfInspectBaseResultType = Type.getType(InspectBaseResultConstants.QNAME).listOf();
	}

	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
		// All three arguments are required.
		check(value, KEYWORDS.length, KEYWORDS.length);
		final Value inspectBaseResultsVal = listOfInspectBaseResultType.cast(value[0], context.getSession());
		// The dictionary payload may be null; the filtering helpers check for that.
		final Dictionary successDictionary = (Dictionary) Type.DICTIONARY.cast(value[1], context.getSession()).getValue();
		final boolean useSimplifiedGrid = value[2].booleanValue();

		// Null or empty results give an empty list with no extra labels.
		if (inspectBaseResultsVal.isNull() || inspectBaseResultsVal.getLength() < 1) {
			return Type.LIST_OF_STRING.valueOf(new String[0]);
		}

		final List<Record> successfulInspectBaseResults =
			getSuccessfulInspectBaseResults(
				(Record[]) inspectBaseResultsVal.getValue(), successDictionary, useSimplifiedGrid);

		Locale locale = context.getLocale();

		// The AtomicBoolean serves as a holder that getDistinctTypeNames sets, since the helper
		// already returns the name set.
		final AtomicBoolean sawRawContentItem = new AtomicBoolean();

		final List<String> sortedTypeNames = new ArrayList<>(
			getDistinctTypeNames(successfulInspectBaseResults, locale, sawRawContentItem, context));

		// Natural String order is used, which is case-sensitive and ignores the locale.
		Collections.sort(sortedTypeNames);

		// Edge-case labels are added after sorting, so they always end the list.
		addEdgeCaseLabels(sortedTypeNames, inspectBaseResultsVal, locale, successfulInspectBaseResults, sawRawContentItem.get());

		return Type.LIST_OF_STRING.valueOf(sortedTypeNames.toArray(new String[sortedTypeNames.size()]));

	}

	/**
	 * Returns a {@link List} of the successful inspectBaseResults if using the SimplifiedGrid. Uses the successDictionary
	 * to determine which inspectBaseResults are not importable, so that the no import rows can be filtered out.
	 * Otherwise, returns the full list of inspectBaseResults.
	 *
	 * @param inspectBaseResults Array of Inspect Base Results to be filtered.
	 * @param successDictionary Dictionary indicating which Inspect Base Results were successfully imported.
	 * @param useSimplifiedGrid Boolean flag to indicate whether the simplified grid is being used
	 * @return {@link List} of Inspect Base Results.
	 */
	private List<Record> getSuccessfulInspectBaseResults(
		Record[] inspectBaseResults, Dictionary successDictionary, boolean useSimplifiedGrid) {
		final int num = inspectBaseResults.length;
		final List<Record> successfulInspectBaseResults;

		if (useSimplifiedGrid) {
			// With the simplified grid, a null or empty dictionary keeps nothing. For example, 5
			// results and an empty dictionary give an empty list, so 0 < 5 adds only the
			// not-imported label and no type names.
			if (successDictionary == null || successDictionary.isEmpty()) {
				successfulInspectBaseResults = Collections.emptyList();
			} else {
				successfulInspectBaseResults = Arrays.stream(inspectBaseResults)
					.filter(record -> isSuccessResult(record, successDictionary))
					.collect(Collectors.toList());
			}
		} else {
			// Without the simplified grid, every result is kept, so the not-imported label is
			// never added.
			successfulInspectBaseResults = new ArrayList<>(num);
			successfulInspectBaseResults.addAll(Arrays.asList(inspectBaseResults));
		}

		return successfulInspectBaseResults;
	}

	/**
	 * Returns a set of the distinct successful type labels and info labels. {@code sawRawContentItem} will be set to true
	 * if any content items that are not converted to a more specific type (ie FOLDER, PROCESS_MODEL, etc.) are found.
	 *
	 * @param inspectBaseResults List of Inspect Base Results, to be used to get the distinct label set.
	 * @param locale Locale of the current user.
	 * @param sawRawContentItemAtomic Atomic boolean to be updated if any ContentItems are encountered.
	 * @param context Current script context.
	 * @return {@link Set} of distinct type and info labels.
	 */
	private Set<String> getDistinctTypeNames(List<Record> inspectBaseResults,
		Locale locale, AtomicBoolean sawRawContentItemAtomic, AppianScriptContext context) {
		final Set<String> alreadySeenTypePlusIcon = new HashSet<>(TYPICAL_NUM_DIFFERENT_TYPES);
		final Set<String> distinctTypeNames = new HashSet<>(TYPICAL_NUM_DIFFERENT_TYPES);
		for (Record inspectBaseResult : inspectBaseResults) {
			Type type = (Type) inspectBaseResult.get("type");
			// Raw content items add no name of their own; they only set the flag that later adds
			// the unavailable label.
			if (type == Type.CONTENT_ITEM) {
				sawRawContentItemAtomic.set(true);
				continue;
			}
			// A null type is treated as type id 0.
			final int typeId = type == null ? 0 : type.getTypeId().intValue();
			final String iconInfo = (String) inspectBaseResult.get("iconInfo");
			// The key joins the id and icon text. For example, id 12 with icon "x" gives "12x",
			// and a null icon gives "12null".
			final String typeAndIcon = typeId + iconInfo;
			// add returns false for a repeated pair, so the name lookup runs once per distinct
			// pair.
			if (alreadySeenTypePlusIcon.add(typeAndIcon)) {
				final Value nameVal = appDesignerObjectTypeName.getStringValue(locale, iconInfo, typeId, context);
				// Null names are dropped, and different pairs that resolve to the same name
				// collapse in the set.
				if (!nameVal.isNull()) {
					distinctTypeNames.add(nameVal.toString());
				}
			}
		}
		return distinctTypeNames;
	}

	/**
	 * Returns true when an Inspect Base Result has a successful import result.
	 *
	 * @param inspectBaseResult Inspect Base Result to be validated.
	 * @param successDictionary Dictionary to be used to verify import success.
	 * @return whether an Inspect Base Result was successfully imported.
	 */
	private boolean isSuccessResult(ValueFieldAddressable inspectBaseResult, Dictionary successDictionary) {
		if (successDictionary == null) {
			return true;
		}
		// The result's uuid is read as text to look up its entry; the result must carry a uuid.
		Variant isSuccessfulVariant = successDictionary.get(inspectBaseResult.getValue("uuid").toString());
		// Only an explicit false marks a failure; a missing key or null value counts as success.
		// Example: given {"a": false, "b": true} and results a, b and c, results b and c are kept.
		return isSuccessfulVariant == null || isSuccessfulVariant.isNull() || isSuccessfulVariant.booleanValue();
	}

	/**
	 * Updates the distinct type name list to contain any of the grids customized labels if the data requires them.
	 *
	 * @param sortedTypeNames List of distinct type and info labels.
	 * @param inspectBaseResultsVal Value of original list of Inspect Base Results.
	 * @param locale Locale of the current user.
	 * @param successfulInspectBaseResults List of import success Inspect Base Results.
	 * @param sawRawContentItem Whether any ContentItems were encountered.
	 */
	private void addEdgeCaseLabels(List<String> sortedTypeNames, Value inspectBaseResultsVal, Locale locale,
		List<Record> successfulInspectBaseResults, boolean sawRawContentItem) {
		// Any result removed by filtering shows as a size gap against the original list.
		boolean didHaveErrors = successfulInspectBaseResults.size() < inspectBaseResultsVal.getLength();
		if (didHaveErrors) {
			// The bundle key is the fixed prefix plus BUNDLE_NAME, localized for the user's
			// locale.
			sortedTypeNames
				.add(ResourceFromBundleAppianInternal.getInternationalizedValue("text.java.com.torneno.core." + BUNDLE_NAME,
					"deploymentsTab.details.objects.type.notImportedFilter", locale));
		}
		if (sawRawContentItem) {
			sortedTypeNames.add(ResourceFromBundleAppianInternal
				.getInternationalizedValue("text.java.com.torneno.core." + BUNDLE_NAME,
					"deploymentsTab.details.objects.type.unavailableFilter", locale));
		}
	}
}
