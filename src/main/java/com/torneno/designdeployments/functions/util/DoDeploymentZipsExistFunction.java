package com.torneno.designdeployments.functions.util;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Checks whether each given deployment zip document exists/is accessible.
 */
public class DoDeploymentZipsExistFunction extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "dpl_util_doDeploymentZipsExist");

  private static final long serialVersionUID = 1L;

  private static final String KEYWORDS[] = {"deploymentZipIds"};

  private final transient LegacyServiceProvider legacyServiceProvider;
  private final transient SecurityEscalator securityEscalator;

  public DoDeploymentZipsExistFunction(LegacyServiceProvider legacyServiceProvider, SecurityEscalator securityEscalator) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.securityEscalator = securityEscalator;
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    /*
     * 0: Deployment Zip ID array
     */

    check(value, KEYWORDS.length, KEYWORDS.length);

    // The argument is expected to hold an Integer array; any other shape fails the cast with a
    // ClassCastException.
    Integer[] doc = (Integer[]) value[0].getValue();
    // The content service takes Long ids, so each Integer is widened, e.g. 42 becomes 42L; a null
    // element throws on longValue.
    Long[] zips = Arrays.stream(doc).map(id -> id.longValue()).collect(Collectors.toList()).toArray(new Long[doc.length]);
    // One result slot per input id, in input order, so an empty input yields an empty list.
    final Integer[] ret = new Integer[zips.length];

    // by default all ids are set to false in the returned array
    Arrays.fill(ret, Constants.BOOLEAN_FALSE);

    // the content service is fetched with admin rights
    ContentService cs = securityEscalator.runAsAdmin((Callable<ContentService>) legacyServiceProvider::getContentService);

    ResultList rl;
    try {
      // get the current version of each deployment zip document
      rl = cs.getContentList(zips, 1);
    } catch (InvalidTypeMaskException e) {
      // on an invalid type mask every id is reported as missing
      Arrays.fill(ret, Constants.BOOLEAN_FALSE);
      // The list is returned all false here rather than propagating the exception.
      return Type.LIST_OF_BOOLEAN.valueOf(ret);
    }

    // we get the result codes list
    Integer[] codes = rl.getResultCodes();

    // a result code of at least 1 means the document exists, else we return false
    for (int i = 0;i < zips.length;i++) {
      // Assumes the result codes line up index for index with the requested ids and are at least
      // as many.
      if (codes[i] >= 1) {
        ret[i] = Constants.BOOLEAN_TRUE;
      }
    }

    return Type.LIST_OF_BOOLEAN.valueOf(ret);
  }
}
