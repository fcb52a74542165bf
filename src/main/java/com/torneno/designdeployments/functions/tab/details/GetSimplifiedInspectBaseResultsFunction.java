/*
 * Exposes an expression function that reads a deployment's IX log document and turns the design
 * objects it names into inspect-style result records plus a uuid-to-success dictionary. eval
 * checks the arguments and delegates to evalIntern, which calls parseLogFile to stream the log
 * lines through handleLogLine and parseLogLine. evalIntern then calls lookupContentInfo to fetch
 * extra type details for content objects, and finally convertDesignObjectToInspectBaseResult for
 * each object. The regex patterns, record types and IX-to-core type map are built once in the
 * constructor and shared by every evaluation. Incoming deployments are parsed with the import
 * patterns and all others with the export pattern.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.content.ContentType;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.InspectBaseResultConstants;
import com.torneno.core.util.FluentRecord;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.ix.CoreTypeIxTypeMapping;
import com.torneno.object.action.InspectReaction;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a deployment log document to obtain simplified versions of the logged objects in the form used by
 * {@link InspectReaction}. Specifically, it returns a {@link Map} containing a {@link Dictionary} of uuid to
 * success boolean and a {@link List} of {@link com.torneno.core.data.Record}s where each list element follows the
 * {@link InspectBaseResultConstants} structure.
 */
public class GetSimplifiedInspectBaseResultsFunction extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_details_getSimplifiedInspectBaseResults");
  private static final Logger LOG = LoggerFactory.getLogger(GetSimplifiedInspectBaseResultsFunction.class);

  private static final long serialVersionUID = 1L;
  private static final String[] KEYWORDS = new String[] { "logDocId", "deploymentType" };

  private static final String UUID_PATTERN_GROUP = "uuid";
  private static final String NAME_PATTERN_GROUP = "name";
  private static final String IX_TYPE_PATTERN_GROUP = "ixType";
  private static final String INSPECT_BASE_RESULTS_KEY = "inspectBaseResults";
  private static final String SUCCESS_DICTIONARY_KEY = "successDictionary";
    
  /**
   * Services are transient and so are not serialized with the function.
   */
  private final transient LegacyServiceProvider legacyServiceProvider;
  private final transient SecurityEscalator securityEscalator;
  /**
   * Record type for each result, and its list type, resolved once from
   * InspectBaseResultConstants.QNAME.
   */
  private final Type inspectBaseResultType;
  private final Type inspectBaseResultListType;
  private final List<Pattern> importObjectLogPatterns;
  private final List<Pattern> exportObjectLogPatterns;
  /**
   * Kept separately so parseLogLine can recognise a failure line by pattern identity; the same
   * instance is also the second entry of importObjectLogPatterns.
   */
  private final Pattern failedImportPattern;
  // Suppressed rather than marked transient, which would trigger SE_TRANSIENT_FIELD_NOT_RESTORED.
  @SuppressFBWarnings(
      value = "SE_BAD_FIELD",
      justification = "Can't mark transient, since this triggers a false SE_TRANSIENT_FIELD_NOT_RESTORED")
  private final Map<com.torneno.ix.Type, Type> ixTypeToTypeMap;

  public GetSimplifiedInspectBaseResultsFunction(LegacyServiceProvider legacyServiceProvider,
      SecurityEscalator securityEscalator) {
    setKeywords(KEYWORDS);
    this.legacyServiceProvider = legacyServiceProvider;
    this.securityEscalator = securityEscalator;
    this.inspectBaseResultType = Type.getType(InspectBaseResultConstants.QNAME);
    this.inspectBaseResultListType = inspectBaseResultType.listOf();
    // The failed-import pattern is created before the import list so that the same instance sits
    // both in the list and in failedImportPattern. The succeeded pattern comes first in the list,
    // so it is tried first.
    this.failedImportPattern = makeImportObjectFailedLogPattern();
    this.importObjectLogPatterns =
        Lists.newArrayList(makeImportObjectSucceededLogPattern(), this.failedImportPattern);
    this.exportObjectLogPatterns = Collections.singletonList(makeExportObjectLogPattern());
    this.ixTypeToTypeMap = CoreTypeIxTypeMapping.getInverseTypeMapping();
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Expects exactly two arguments: the log document id, and the deployment type name, which is
    // resolved through Deployment.Type.valueOf.
    check(value, 2, 2);
    long logDocId = value[0].longValue();
    Deployment.Type deploymentType = Deployment.Type.valueOf(value[1].toString());
    // Nothing to parse for manual admin deployments without a package
    if (deploymentType.isManualAdminWithoutPackage()) {
      return Type.MAP.nullValue();
    }
    // Any failure while reading or parsing is logged with the document id and rethrown as an
    // AppianScriptException with a generic message.
    try {
      return evalIntern(logDocId, deploymentType, context.getLocale());
    } catch (Exception e) {
      LOG.error(String.format("Failed to read the IX log document (%d) for a deployment", logDocId), e);
      throw new AppianScriptException("Failed to read the deployment details", e);
    }
  }

  /**
   * One design object read from a log line; equality and hashing cover all four fields.
   */
  static class ParsedDesignObject {
    final com.torneno.ix.Type ixType;
    final String uuid;
    final String name;
    final boolean isSuccessful;

    ParsedDesignObject(com.torneno.ix.Type ixType, String uuid, String name, boolean isSuccessful) {
      this.ixType = ixType;
      this.uuid = uuid;
      this.name = name;
      this.isSuccessful = isSuccessful;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ParsedDesignObject that = (ParsedDesignObject) o;
      return isSuccessful == that.isSuccessful &&
          ixType.equals(that.ixType) &&
          uuid.equals(that.uuid) &&
          name.equals(that.name);
    }

    @Override
    public int hashCode() {
      return Objects.hash(ixType, uuid, name, isSuccessful);
    }

    @Override
    public String toString() {
      return "ParsedDesignObject{" +
          "ixType=" + ixType +
          ", uuid='" + uuid + '\'' +
          ", name='" + name +
          ", isSuccessful='" + isSuccessful + '\'' +
          '}';
    }
  }

  /**
   * Extra details for a content object: its specific core type and whether it is a process report.
   */
  static class ExtraContentInfo {
    final Type coreType;
    final boolean isProcessReport;

    ExtraContentInfo(Type coreType, boolean isProcessReport) {
      this.coreType = coreType;
      this.isProcessReport = isProcessReport;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ExtraContentInfo that = (ExtraContentInfo) o;
      return isProcessReport == that.isProcessReport &&
          coreType.equals(that.coreType);
    }

    @Override
    public int hashCode() {
      return Objects.hash(coreType, isProcessReport);
    }

    @Override
    public String toString() {
      return "ExtraContentInfo{" +
          "coreType=" + coreType +
          ", isProcessReport=" + isProcessReport +
          '}';
    }
  }

  /**
   * Builds a map with two entries. successDictionary maps each uuid to TRUE or FALSE, and
   * inspectBaseResults holds one record per parsed object, in log order.
   */
  Value evalIntern(long logDocId, Deployment.Type deploymentType, Locale locale) throws Exception {
    List<ParsedDesignObject> parsedDesignObjects = parseLogFile(logDocId, deploymentType);
    Map<String, ExtraContentInfo> contentUuidToInfoMap = lookupContentInfo(parsedDesignObjects);
    com.torneno.core.data.Record[] inspectBaseResultRecords =
        parsedDesignObjects.stream()
            .map(designObject -> convertDesignObjectToInspectBaseResult(designObject, contentUuidToInfoMap, locale))
            .toArray(com.torneno.core.data.Record[]::new);
    // Each uuid appears at most once, with the success flag of its first occurrence in the log.
    Dictionary successValueDictionary =
        DictionaryBuilder.builder()
            .putAll(
                parsedDesignObjects.stream().map(parsedDesignObject -> parsedDesignObject.uuid).collect(Collectors.toList()),
                parsedDesignObjects.stream()
                    .map(parsedDesignObject -> parsedDesignObject.isSuccessful ? Value.TRUE : Value.FALSE)
                    .collect(Collectors.toList()))
            .build();
    return Type.MAP.valueOf(
        ImmutableDictionary.of(
            SUCCESS_DICTIONARY_KEY, Type.DICTIONARY.valueOf(successValueDictionary),
            INSPECT_BASE_RESULTS_KEY, inspectBaseResultListType.valueOf(inspectBaseResultRecords)));
  }

  /**
   * Only a CONTENT object with a looked-up entry takes its type from the content info. Every other
   * object, including content that was not found, uses the inverse IX type map, which may give
   * null; a null type is stored as a null TYPE value. iconInfo is "isProcessReport" for process
   * reports, "legacy" for freeform rule content, and null otherwise.
   */
  com.torneno.core.data.Record convertDesignObjectToInspectBaseResult(
      ParsedDesignObject designObject, Map<String, ExtraContentInfo> contentUuidToInfoMap, Locale locale) {
    String iconInfo = null;
    ExtraContentInfo contentInfo =
        designObject.ixType == com.torneno.ix.Type.CONTENT ? contentUuidToInfoMap.get(designObject.uuid) : null;
    Type coreType;
    if (contentInfo == null) {
      coreType = this.ixTypeToTypeMap.get(designObject.ixType);
    } else {
      coreType = contentInfo.coreType;
      iconInfo = contentInfo.isProcessReport ? "isProcessReport" :
          (Type.CONTENT_FREEFORM_RULE == coreType ? "legacy" : null);
    }
    // The display name is computed from the logged name, the resolved type and the caller's
    // locale.
    String name = InspectReaction.makeDisplayName(designObject.name, coreType, locale);

    return FluentRecord.create(this.inspectBaseResultType)
        .put(UUID_PATTERN_GROUP, Type.STRING.valueOf(designObject.uuid))
        .put(NAME_PATTERN_GROUP, Type.STRING.valueOf(name))
        .put("type", coreType == null ? Type.TYPE.nullValue() : coreType)
        .put("iconInfo", Type.STRING.valueOf(iconInfo))
        .toRecord();
  }

  /**
   * Downloads the current version of the log document, then reads it line by line as UTF-8 and
   * trims each line.
   */
  List<ParsedDesignObject> parseLogFile(long logDocId, Deployment.Type deploymentType) throws Exception {
    ContentService contentService = this.legacyServiceProvider.getContentService();
    List<ParsedDesignObject> parsedDesignObjects = new ArrayList<>();
    Set<String> alreadySeenUuids = new HashSet<>();
    Document logDoc = contentService.download(logDocId, ContentConstants.VERSION_CURRENT, Boolean.FALSE)[0];
    try (InputStream is = logDoc.getInputStream();
        InputStreamReader reader = new InputStreamReader(is, Charset.forName("UTF-8"));
        BufferedReader bufferedReader = new BufferedReader(reader);
        Stream<String> stream = bufferedReader.lines()) {
      // allMatch pulls lines lazily and stops at the first false. So every line up to and
      // including the first "Trace:" line seen after an object has been parsed goes through
      // handleLogLine. "Trace:" lines that come before any parsed object do not stop reading, and
      // if no such line appears the whole file is read.
      stream
          .map(String::trim)
          // Stops at the first "Trace:" line once objects have been parsed.
          .map(line -> handleLogLine(line, deploymentType, parsedDesignObjects, alreadySeenUuids))
          .allMatch(line -> parsedDesignObjects.size() == 0 || !line.startsWith("Trace:"));
    }
    return parsedDesignObjects;
  }

  /**
   * The side-effecting step of the stream: records the parsed object unless its uuid was already
   * seen, then returns the line unchanged for the stop test.
   */
  private String handleLogLine(
      String line,
      Deployment.Type deploymentType,
      List<ParsedDesignObject> parsedDesignObjects,
      Set<String> alreadySeenUuids) {
    ParsedDesignObject parsedObj = parseLogLine(line, deploymentType);

    // Set.add returns false for a repeat, so a uuid logged twice, for example first as succeeded
    // and then as failed, keeps only its first entry.
    if (parsedObj != null && alreadySeenUuids.add(parsedObj.uuid)) {
      // Keep only the first occurrence of each uuid
      parsedDesignObjects.add(parsedObj);
    }
    return line;
  }

  /**
   * Tries each pattern against the whole line and returns the first match, or null when none
   * match. A match on anything but failedImportPattern counts as success, so export lines are
   * always successful.
   */
  ParsedDesignObject parseLogLine(String line, Deployment.Type deploymentType) {
    List<Pattern> logLinePatterns =
        deploymentType.isIncoming() ? this.importObjectLogPatterns : this.exportObjectLogPatterns;
    for (Pattern logLinePattern : logLinePatterns) {
      Matcher m = logLinePattern.matcher(line);
      if (m.matches()) {
        com.torneno.ix.Type ixType = com.torneno.ix.Type.get(m.group(IX_TYPE_PATTERN_GROUP));
        String uuid = m.group(UUID_PATTERN_GROUP);
        String name = m.group(NAME_PATTERN_GROUP);
        boolean isSuccessful = (logLinePattern != this.failedImportPattern);
        return new ParsedDesignObject(ixType, uuid, name, isSuccessful);
      }
    }
    return null;
  }

  /**
   * Collects the distinct uuids of CONTENT objects and, when there are any, fetches their current
   * versions to build a uuid-to-info map. With no content objects it returns an empty map without
   * calling the content service.
   */
  Map<String, ExtraContentInfo> lookupContentInfo(List<ParsedDesignObject> parsedDesignObjects) throws Exception {
    String[] contentUuids =
        parsedDesignObjects.stream()
            .filter(designObject -> designObject.ixType == com.torneno.ix.Type.CONTENT)
            .map(designObject -> designObject.uuid)
            .distinct()
            .toArray(java.lang.String[]::new);
    if (contentUuids.length > 0) {
      // The content service is obtained through runAsAdmin.
      ContentService contentService =
          securityEscalator.runAsAdmin(
              (Callable<ContentService>) this.legacyServiceProvider::getContentService);
      // Uuids with no matching content give null ids, and these are removed before the version
      // lookup.
      Long[] contentIdsWithNulls = contentService.getIdsByUuid(contentUuids);
      Long[] contentIds = Stream.of(contentIdsWithNulls).filter(Objects::nonNull).toArray(Long[]::new);

      // Requests the current versions of the remaining ids from index 0 with -1 as the batch size,
      // sorted by id in ascending order.
      ResultPage contentPage = contentService.getVersionsPaging(
          contentIds,
          ContentConstants.VERSION_CURRENT,
          0,
          -1,
          ContentConstants.COLUMN_ID,
          Constants.SORT_ORDER_ASCENDING
      );
      Content[] contentObjs = (Content[]) contentPage.getResults();
      // Null entries in the page are skipped; each remaining content item maps its uuid to its
      // type and process-report flag.
      Map<String, ExtraContentInfo> contentUuidToTypeMap =
          Stream.of(contentObjs)
              .filter(Objects::nonNull)
              .collect(
                  Collectors.toMap(
                      Content::getUuid,
                      content -> new ExtraContentInfo(safeGetTypeOfContent(content), isProcessReport(content))));
      return contentUuidToTypeMap;
    }
    return Collections.emptyMap();
  }

  /**
   * When the specific datatype cannot be determined, logs the uuid, type and subtype and falls
   * back to CONTENT_ITEM, so one bad item does not fail the whole call.
   */
  private Type safeGetTypeOfContent(Content content) {
    try {
      return Type.getType(ContentType.getDatatypeId(content));
    } catch (Exception e) {
      LOG.error(String.format("Failed to compute the specific type of a Content object: uuid=%s, type=%d, subtype=%d",
          content.getUuid(), content.getType(), content.getSubtype()), e);
      return Type.CONTENT_ITEM;
    }
  }

  // A process report is a document with the "arf" extension.
  private boolean isProcessReport(Content content) {
    return content instanceof Document &&
        "arf".equalsIgnoreCase(((Document) content).getExtension());
  }

  /**
   * Matches a succeeded import line: type, uuid, a number, then the quoted name. For example, TYPE
   * u1 42 "Orders", where TYPE is a design object type name, gives uuid u1 and name Orders.
   */
  private static Pattern makeImportObjectSucceededLogPattern() {
    return Pattern.compile("^" + makeIxTypeRegex() + " " + makeUuidRegex() + " [0-9]+ " + makeNameRegex() + "$");
  }

  /**
   * Matches a failed import line: type, uuid, the quoted name, then ": " and a message; unlike the
   * success line it has no number.
   */
  private static Pattern makeImportObjectFailedLogPattern() {
    return Pattern.compile("^" + makeIxTypeRegex() + " " + makeUuidRegex() + " " + makeNameRegex() + ": .+");
  }

  /**
   * Export lines put the number before the uuid, as in TYPE 42 u1 "Orders".
   */
  private static Pattern makeExportObjectLogPattern() {
    return Pattern.compile(
        "^" + makeIxTypeRegex() + " [0-9]+ "
            + String.format("(?<%s>[^ ]+)", UUID_PATTERN_GROUP)
            + " "
            + String.format("\"(?<%s>.+)\"", NAME_PATTERN_GROUP)
            + "$");
  }

  // Named group matching any design object IX type name
  private static String makeIxTypeRegex() {
    // Builds an alternation of every design object type name, each in its own group, and wraps it
    // in the ixType named group.
    String typePattern = com.torneno.ix.Type.ALL_TYPES.stream()
                             .filter(com.torneno.ix.Type::isDesignObject)
                             .map(t -> "(" + t.toString() + ")")
                             .collect(Collectors.joining("|"));
    return String.format("(?<%s>%s)", IX_TYPE_PATTERN_GROUP, typePattern);
  }

  /**
   * The name group is greedy, so the name runs to the last quote that still lets the rest of the
   * pattern match.
   */
  private static String makeNameRegex() {
    return String.format("\"(?<%s>.+)\"", NAME_PATTERN_GROUP);
  }

  /**
   * A uuid is any run of non-space characters.
   */
  private static String makeUuidRegex() {
    return String.format("(?<%s>[^ ]+)", UUID_PATTERN_GROUP);
  }
}
