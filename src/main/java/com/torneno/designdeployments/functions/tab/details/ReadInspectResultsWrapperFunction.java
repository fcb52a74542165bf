/*
 * Exposes a one-argument expression function that loads an inspect-results document by id. It
 * turns the stored lastInspectedOnTime number into a timestamp and passes the map through
 * DeploymentUtil.adjustTypeInInspectResults. Any exception along the way is logged with the
 * document id, and the function then returns a null integer instead of failing the expression.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.core.API;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.util.DeploymentUtil;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadInspectResultsWrapperFunction extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "dpl_readInspectResultsWrapperFunction");
  private static final Logger LOG = LoggerFactory.getLogger(ReadInspectResultsWrapperFunction.class);
  private static final long serialVersionUID = 1L;
  private static final String[] KEYWORDS = new String[] { "importResultsDocId" };
  private final transient DeploymentDocumentManager deploymentDocumentManager;
  private final transient TypeService typeService;
  private static final String LAST_INSPECTED_ON_TIME = "lastInspectedOnTime";

  public ReadInspectResultsWrapperFunction(DeploymentDocumentManager deploymentDocumentManager,
      TypeService typeService) {
    setKeywords(KEYWORDS);
    this.deploymentDocumentManager = deploymentDocumentManager;
    this.typeService = typeService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);
    Long inspectResultsDocId = value[0].longValue();
    try {
      return readAndMassageInspectResultsWrapper(inspectResultsDocId);
    } catch (Exception e) {
      LOG.error("Failed to read inspect results wrapper. DocumentId: " + inspectResultsDocId + " message: " + e.getMessage(), e);
    }
    // Reached only when reading failed, so a null integer rather than a map marks the failure.
    return Type.INTEGER.nullValue();
  }

  Value readAndMassageInspectResultsWrapper(Long inspectResultsDocId) throws Exception {
    TypedValue dictionary = deploymentDocumentManager.readInspectResultsDocToTypedValue(inspectResultsDocId, typeService);
    return DeploymentUtil.adjustTypeInInspectResults(updateTypeForLastInspectedOnTime(dictionary));
  }

  private Value updateTypeForLastInspectedOnTime(TypedValue dictionary) {
    ImmutableDictionary d = (ImmutableDictionary) API.typedValueToValue(dictionary).getValue();
    // The key must exist: a missing lastInspectedOnTime makes requireNonNull throw, which eval
    // catches and logs; the stored value is cast to Double, and a value of another type fails the
    // same way.
    Double lastInspectedOnTimeDouble = (Double) Objects.requireNonNull(d.get(LAST_INSPECTED_ON_TIME)).getValue();
    // The timestamp replaces the number under the same key, and the updated dictionary is returned
    // as a map value.
    return Type.MAP.valueOf(d.set(LAST_INSPECTED_ON_TIME, Type.TIMESTAMP.valueOf(lastInspectedOnTimeDouble)));
  }

}
