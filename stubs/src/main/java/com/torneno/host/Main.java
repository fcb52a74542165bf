// Host stand-in: the platform's start and console (context, connected-environments server, typed commands).
package com.torneno.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.ag.UserDirectory;
import com.torneno.content.DocumentFile;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.ValueJson;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.CdtTypes;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.designdeployments.DesignDeploymentsSpringConfig;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.DeploymentAsyncTask.DeploymentAsyncTaskBuilder;
import com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.designdeployments.plugins.DeploymentPluginZipFileAccessor;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.ix.IxFolder;
import com.torneno.portal.errorlog.PortalErrorLogsDownloadConnectedEnvironmentHelper;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentUploadOutputStream;
import com.torneno.suiteapi.knowledge.Document;

/**
 * Starts one environment: reads its settings ({@code -Denv.settings}), creates the Spring context from
 * {@link DesignDeploymentsSpringConfig} (the Kafka consumers start when it has refreshed), starts the
 * connected-environments server and then reads one command a line from standard input, printing each result:
 * <ul>
 * <li>{@code <function or reaction id>(<args>)}: arguments are literals ({@code "text"}, {@code 12}, {@code 1.5},
 * {@code true}, {@code null}, {@code [..]}, {@code {"key": ..}}), nested calls or {@code keyword: value};</li>
 * <li>{@code task <TYPE>(<args>)}: an async task as the platform's external API sends it;</li>
 * <li>{@code login}, {@code upload}, {@code download}, {@code portal-error-logs}, {@code plugins-zip},
 * {@code help}, {@code quit}.</li>
 * </ul>
 * {@link #execute(String)} runs one command line and returns the text it prints (the loop of {@link #main} and
 * tests use it). A mistyped command or an unknown id gives an error text; the console goes on.
 */
public final class Main {
  private static final Logger LOG = LoggerFactory.getLogger(Main.class);
  private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().setPrettyPrinting().create();

  /** The task types the platform's external API sends. */
  private static final List<TaskType> API_TASK_TYPES = Arrays.asList(TaskType.EXTERNAL_DEPLOYMENT,
      TaskType.EXTERNAL_EXPORT, TaskType.EXTERNAL_INSPECT, TaskType.APPLICATION_PACKAGES, TaskType.QUERY_DOCUMENT_CACHE);
  /** The parameters of {@code task EXTERNAL_DEPLOYMENT(...)}, in positional order. */
  private static final String[] EXTERNAL_DEPLOYMENT_KEYWORDS = {"name", "description", "packageDocId", "icfDocId",
      "adminSettingsDocId", "dataSource", "dbScriptDocIds"};
  private static final String TASK_ID_KEYWORD = "taskId";

  private static final String HELP = String.join("\n",
      "Commands (one a line):",
      "  <function or reaction id>(<args>)   e.g. dpl_util_isTerminal(\"COMPLETED\"), sys!fn(key: [1, 2], other: {\"a\": null})",
      "  type!<CDT>(<field>: <value>, ...)   a CDT value, e.g. type!Query(pagingInfo: type!PagingInfo(startIndex: 1, batchSize: 10));",
      "                                      type!<name> alone is the type itself, e.g. type!Text",
      "  task <TYPE>(<args>)                 TYPE: EXTERNAL_DEPLOYMENT(name:, description:, packageDocId:, icfDocId:,",
      "                                      adminSettingsDocId:, dataSource:, dbScriptDocIds:), EXTERNAL_EXPORT(packageUuid,",
      "                                      [appUuids], name, description), EXTERNAL_INSPECT(packageDocId, icfDocId,",
      "                                      adminSettingsDocId), APPLICATION_PACKAGES(appUuid), QUERY_DOCUMENT_CACHE(taskId)",
      "  login <username>",
      "  upload <file>                       prints the new document id",
      "  download <document id> <file>",
      "  portal-error-logs <envId> <portalUuid> <fromMs> <toMs> <gzip> <file>",
      "  plugins-zip <deploymentUuid> <file>",
      "  help, quit");

  private final ApplicationContext context;
  private final Map<Id,Function> functions = new LinkedHashMap<>();
  private final Map<String,ReactionFunction> reactions = new LinkedHashMap<>();
  private final File baseDir;
  private boolean quit;

  /** A console over the beans of the context; relative file names resolve against {@code console.dir} (default: working dir). */
  public Main(ApplicationContext context) {
    this.context = context;
    this.baseDir = new File(System.getProperty("console.dir", "."));
    for (FunctionSupplier supplier : context.getBeansOfType(FunctionSupplier.class).values()) {
      for (Map.Entry<Id,Function> e : supplier.getFunctions().entrySet()) {
        if (functions.putIfAbsent(e.getKey(), e.getValue()) != null) {
          LOG.warn("Two function suppliers hold {}; the first is kept", e.getKey());
        }
      }
    }
    for (ReactionFunction reaction : context.getBeansOfType(ReactionFunction.class).values()) {
      if (reactions.putIfAbsent(reaction.getKey(), reaction) != null) {
        LOG.warn("Two reactions have the key {}; the first is kept", reaction.getKey());
      }
    }
    LOG.info("Console: {} functions, {} reactions", functions.size(), reactions.size());
  }

  public static void main(String[] args) throws Exception {
    Settings settings = Settings.get();
    configureLogging(settings.dataDir());
    String name = settings.value("env.name", "environment");
    System.out.println("Starting " + name + " (log: " + new File(settings.dataDir(), "environment.log") + ")");
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(DesignDeploymentsSpringConfig.class);
    CeServer server = new CeServer();
    int status = 0;
    try {
      server.start(context);
      SpringSecurityContextHelper.setCurrentUsername(settings.value("admin.user"));
      Main console = new Main(context);
      System.out.println(name + " is running at " + settings.value("env.url") + " as " + settings.value("admin.user")
          + "; type help for the commands.");
      console.loop(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), name);
    } catch (Exception e) {
      LOG.error("The environment {} failed", name, e);
      System.err.println("The environment " + name + " failed: " + e);
      status = 1;
    } finally {
      server.stop();
      context.close();
    }
    System.exit(status);
  }

  private void loop(BufferedReader in, String name) throws IOException {
    boolean interactive = System.console() != null;
    while (!quit) {
      if (interactive) {
        System.out.print(name + "> ");
        System.out.flush();
      }
      String line = in.readLine();
      if (line == null) {
        break;
      }
      String text = execute(line);
      if (!text.isEmpty()) {
        System.out.println(text);
      }
    }
  }

  /** Reload4j: everything into {@code <data.dir>/environment.log}, unless a configuration is given. */
  private static void configureLogging(File dataDir) {
    if (System.getProperty("log4j.configuration") != null) {
      return;
    }
    Properties p = new Properties();
    p.setProperty("log4j.rootLogger", "INFO, file");
    p.setProperty("log4j.logger.org.apache.kafka", "WARN");
    p.setProperty("log4j.logger.org.eclipse.jetty", "WARN");
    p.setProperty("log4j.logger.org.hibernate", "WARN");
    p.setProperty("log4j.appender.file", "org.apache.log4j.FileAppender");
    p.setProperty("log4j.appender.file.File", new File(dataDir, "environment.log").getAbsolutePath());
    p.setProperty("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
    p.setProperty("log4j.appender.file.layout.ConversionPattern", "%d{ISO8601} %-5p [%t] %c{1} - %m%n");
    // The plug-in deployment metrics: one CSV line a run, into their own file.
    p.setProperty("log4j.logger.com.appian.data-metrics.plugin-deployment-metrics", "INFO, pluginDeploymentMetrics");
    p.setProperty("log4j.additivity.com.appian.data-metrics.plugin-deployment-metrics", "false");
    p.setProperty("log4j.appender.pluginDeploymentMetrics", "org.apache.log4j.FileAppender");
    p.setProperty("log4j.appender.pluginDeploymentMetrics.File",
        new File(dataDir, "plugin-deployment-metrics.csv").getAbsolutePath());
    p.setProperty("log4j.appender.pluginDeploymentMetrics.layout",
        "com.torneno.designdeployments.monitoring.PluginDeploymentMetrics$Layout");
    PropertyConfigurator.configure(p);
  }

  /** True once {@code quit} has run. */
  public boolean isQuit() {
    return quit;
  }

  /** Runs one command line and returns what it prints (empty for a blank line). Never throws. */
  public String execute(String line) {
    String command = line == null ? "" : line.trim();
    if (command.isEmpty() || command.startsWith("#")) {
      return "";
    }
    try {
      String[] words = command.split("\\s+");
      switch (words[0]) {
        case "quit":
        case "exit":
          quit = true;
          return "bye";
        case "help":
          return HELP;
        case "login":
          return login(words);
        case "upload":
          return upload(words);
        case "download":
          return download(words);
        case "portal-error-logs":
          return portalErrorLogs(words);
        case "plugins-zip":
          return pluginsZip(words);
        default:
          break;
      }
      if (words[0].equals("task") && words.length > 1) {
        return task(new Parser(command.substring(4)).parseCommand());
      }
      return ValueJson.toPrettyJson(evaluate(new Parser(command).parseCommand()));
    } catch (ConsoleException e) {
      return "error: " + e.getMessage();
    } catch (Exception | LinkageError e) {
      LOG.error("The command failed: {}", command, e);
      StringBuilder text = new StringBuilder("error: ").append(describe(e));
      Throwable root = e;
      while (root.getCause() != null && root.getCause() != root) {
        root = root.getCause();
      }
      if (root != e) {
        text.append(" (cause: ").append(describe(root)).append(')');
      }
      return text.toString();
    }
  }

  private static String describe(Throwable t) {
    return t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
  }

  // -------------------------------------------------------------------------------------------------
  // Functions and reactions

  private Value evaluate(Object node) throws Exception {
    if (node instanceof Value) {
      return (Value) node;
    }
    if (node instanceof ListNode) {
      List<Value> items = new ArrayList<>();
      for (Object item : ((ListNode) node).items) {
        items.add(evaluate(item));
      }
      return listOf(items);
    }
    if (node instanceof MapNode) {
      Map<String,Object> entries = ((MapNode) node).entries;
      String[] keys = entries.keySet().toArray(new String[0]);
      Value[] values = new Value[keys.length];
      for (int i = 0; i < keys.length; i++) {
        values[i] = evaluate(entries.get(keys[i]));
      }
      return Type.MAP.valueOf(new ImmutableDictionary(keys, values));
    }
    return call((Call) node);
  }

  private Value call(Call call) throws Exception {
    if (call.name.startsWith("type!")) {
      return record(call);
    }
    Function function = findFunction(call.name);
    if (function != null) {
      Map<String,Value> keyworded = new LinkedHashMap<>();
      for (Map.Entry<String,Object> e : call.keyworded.entrySet()) {
        keyworded.put(e.getKey(), evaluate(e.getValue()));
      }
      Value[] args = function.bindArguments(evaluateAll(call.positional), keyworded);
      Id id = functionId(call.name);
      return function.eval(EvalPath.of(id), args, AppianScriptContextBuilder.init().build());
    }
    ReactionFunction reaction = reactions.get(bareName(call.name));
    if (reaction != null) {
      if (!call.keyworded.isEmpty()) {
        throw new ConsoleException("The reaction " + reaction.getKey() + " takes its arguments by position");
      }
      Value[] args = evaluateAll(call.positional);
      Value result;
      try {
        result = reaction.activate(args);
      } catch (RuntimeException e) {
        reaction.rollback(args, null);
        throw e;
      }
      reaction.commit(args, result);
      return result == null ? Type.NULL.nullValue() : result;
    }
    throw new ConsoleException("Unknown function or reaction: " + call.name);
  }

  /** {@code type!<CDT name>(<field>: <value>, ...)}: a CDT value, as the platform's type constructors build it. */
  private Value record(Call call) throws Exception {
    String name = call.name.substring("type!".length());
    Type<Record> type = CdtTypes.registerAll().stream().filter(t -> t.getQName().getLocalPart().equals(name))
        .findFirst().orElseThrow(() -> new ConsoleException("Unknown type " + name));
    String[] fields = type.getFieldNames();
    if (call.positional.size() > fields.length) {
      throw new ConsoleException(name + " has " + fields.length + " fields: " + Arrays.toString(fields));
    }
    Map<String,Value> values = new LinkedHashMap<>();
    Value[] positional = evaluateAll(call.positional);
    for (int i = 0; i < positional.length; i++) {
      values.put(fields[i], positional[i]);
    }
    for (Map.Entry<String,Object> e : call.keyworded.entrySet()) {
      if (type.getFieldIndex(e.getKey()) < 0) {
        throw new ConsoleException(name + " has no field " + e.getKey() + "; fields: " + Arrays.toString(fields));
      }
      values.put(e.getKey(), evaluate(e.getValue()));
    }
    return type.valueOf(Record.of(type, values));
  }

  private Value[] evaluateAll(List<Object> nodes) throws Exception {
    Value[] values = new Value[nodes.size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = evaluate(nodes.get(i));
    }
    return values;
  }

  private Function findFunction(String name) {
    Id id = functionId(name);
    Function function = functions.get(id);
    if (function == null) {
      for (Map.Entry<Id,Function> e : functions.entrySet()) {
        if (e.getKey().getDomain() == id.getDomain() && e.getKey().getName().equalsIgnoreCase(id.getName())) {
          return e.getValue();
        }
      }
    }
    return function;
  }

  /** {@code sys!name}, {@code SYS:name} or a bare name (a system function). */
  private static Id functionId(String name) {
    int colon = name.indexOf(':');
    if (colon > 0 && name.indexOf('!') < 0) {
      String prefix = name.substring(0, colon);
      for (Domain d : Domain.values()) {
        if (d.getPrefix().equalsIgnoreCase(prefix)) {
          return new Id(d, name.substring(colon + 1));
        }
      }
    }
    try {
      return Id.parse(name);
    } catch (IllegalArgumentException e) {
      throw new ConsoleException(e.getMessage() + " in " + name);
    }
  }

  private static String bareName(String name) {
    int cut = Math.max(name.indexOf('!'), name.indexOf(':'));
    return cut < 0 ? name : name.substring(cut + 1);
  }

  /** A list of the one type all items share (a list of Variant when they differ, are null or are lists). */
  @SuppressWarnings({"unchecked", "rawtypes"})
  static Value listOf(List<Value> items) {
    Type common = null;
    for (Value item : items) {
      Type t = item.isNull() ? null : item.getType();
      if (t == null || t.isListType() || t == Type.VARIANT || (common != null && common != t)) {
        common = null;
        break;
      }
      common = t;
    }
    if (common != null) {
      Object array = Array.newInstance(common.getStorageClass(), items.size());
      for (int i = 0; i < items.size(); i++) {
        Array.set(array, i, items.get(i).getValue());
      }
      return common.listOf().valueOf(array);
    }
    Variant[] variants = new Variant[items.size()];
    for (int i = 0; i < items.size(); i++) {
      variants[i] = Variant.toVariant(items.get(i));
    }
    return Type.LIST_OF_VARIANT.valueOf(variants);
  }

  // -------------------------------------------------------------------------------------------------
  // Async tasks

  private String task(Call call) throws Exception {
    TaskType type;
    try {
      type = TaskType.valueOf(call.name.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      type = null;
    }
    if (type == null || !API_TASK_TYPES.contains(type)) {
      throw new ConsoleException("Unknown task type " + call.name + "; one of " + API_TASK_TYPES);
    }
    List<Value> arguments = new ArrayList<>(Arrays.asList(evaluateAll(call.positional)));
    Map<String,Value> keyworded = new LinkedHashMap<>();
    for (Map.Entry<String,Object> e : call.keyworded.entrySet()) {
      keyworded.put(e.getKey(), evaluate(e.getValue()));
    }
    Value taskIdValue = keyworded.remove(TASK_ID_KEYWORD);
    String taskId = taskIdValue == null || taskIdValue.isNull() ? null : taskIdValue.toString();
    if (type == TaskType.QUERY_DOCUMENT_CACHE && taskId == null && !arguments.isEmpty()) {
      taskId = arguments.remove(0).toString();
    }
    if (type == TaskType.QUERY_DOCUMENT_CACHE && taskId == null) {
      throw new ConsoleException("QUERY_DOCUMENT_CACHE needs the task id of an EXTERNAL_INSPECT");
    }
    if (taskId == null) {
      taskId = UUID.randomUUID().toString();
    }

    DeploymentAsyncTaskBuilder builder = new DeploymentAsyncTaskBuilder().withTaskId(taskId).withTaskType(type)
        .withIssuedTime(System.currentTimeMillis());
    Deployment deployment = null;
    if (type == TaskType.EXTERNAL_DEPLOYMENT) {
      Map<String,Value> parameters = bindTaskKeywords(EXTERNAL_DEPLOYMENT_KEYWORDS, arguments, keyworded);
      deployment = externalDeployment(parameters);
      builder.withDeployment(deployment).withArguments(new ArrayList<>(parameters.values()));
    } else {
      if (!keyworded.isEmpty()) {
        throw new ConsoleException(type + " takes its arguments by position (and " + TASK_ID_KEYWORD + ":); not "
            + keyworded.keySet());
      }
      builder.withArguments(arguments);
    }

    DeploymentManager deploymentManager = context.getBean(DeploymentManager.class);
    if (type == TaskType.EXTERNAL_DEPLOYMENT && deploymentManager.isLimitOfIncomingExternalDeploymentsReached()) {
      return "refused: the limit of active incoming external deployments is reached";
    }
    if (type == TaskType.EXTERNAL_EXPORT && deploymentManager.isLimitOfOutgoingExternalDeploymentsReached()) {
      return "refused: the limit of requested outgoing external exports is reached";
    }

    DeploymentAsyncTask task = builder.build();
    List<Object> received = new ArrayList<>();
    boolean processed = context.getBean(AsyncTaskAgent.class).notifyTaskObservers(task, result -> {
      synchronized (received) {
        received.add(result);
      }
    });
    JsonObject out = new JsonObject();
    out.addProperty("taskId", taskId);
    out.addProperty("taskType", type.name());
    out.addProperty("processed", processed);
    if (deployment != null) {
      JsonObject d = new JsonObject();
      d.addProperty("uuid", deployment.getUuid());
      d.addProperty("name", deployment.getName());
      out.add("deployment", d);
    }
    JsonArray results = new JsonArray();
    synchronized (received) {
      for (Object result : received) {
        results.add(taskResultJson(result));
      }
    }
    out.add("results", results);
    return GSON.toJson(out);
  }

  private static Map<String,Value> bindTaskKeywords(String[] keywords, List<Value> positional, Map<String,Value> keyworded) {
    if (positional.size() > keywords.length) {
      throw new ConsoleException("At most " + keywords.length + " arguments: " + Arrays.toString(keywords));
    }
    Map<String,Value> bound = new LinkedHashMap<>();
    for (int i = 0; i < keywords.length; i++) {
      bound.put(keywords[i], i < positional.size() ? positional.get(i) : null);
    }
    for (Map.Entry<String,Value> e : keyworded.entrySet()) {
      String keyword = Arrays.stream(keywords).filter(k -> k.equalsIgnoreCase(e.getKey())).findFirst()
          .orElseThrow(() -> new ConsoleException("Unknown keyword " + e.getKey() + "; keywords: " + Arrays.toString(keywords)));
      if (bound.get(keyword) != null) {
        throw new ConsoleException("The parameter " + keyword + " is given twice");
      }
      bound.put(keyword, e.getValue());
    }
    bound.replaceAll((k, v) -> v == null ? Type.NULL.nullValue() : v);
    return bound;
  }

  /** The deployment an external system asks for: a package (and its settings) to import here, pipeline version 2. */
  private static Deployment externalDeployment(Map<String,Value> p) {
    Value name = p.get("name");
    if (name.isNull()) {
      throw new ConsoleException("EXTERNAL_DEPLOYMENT needs name:");
    }
    String uuid = UUID.randomUUID().toString();
    Deployment.DeploymentBuilder builder = new Deployment.DeploymentBuilder()
        .setUuid(uuid)
        .setAuditUuid(uuid)
        .setName(name.toString())
        .setDescription(p.get("description").isNull() ? null : p.get("description").toString())
        .setType(Deployment.Type.INCOMING_FROM_EXTERNAL_SYSTEM)
        .setDeploymentStatus(Deployment.Status.IN_PROGRESS)
        .setRemoteEnvId(Deployment.EXTERNAL_SYSTEM_ID)
        .setVersionId(2)
        .setCreatedTs(System.currentTimeMillis())
        .setPatchFileDoc(docId(p.get("packageDocId")))
        .setEnvConfigFileDoc(docId(p.get("icfDocId")))
        .setSecondaryPatchFileDoc(docId(p.get("adminSettingsDocId")));
    Value scripts = p.get("dbScriptDocIds");
    if (!scripts.isNull() && scripts.getLength() > 0) {
      Value dataSource = p.get("dataSource");
      if (dataSource.isNull()) {
        throw new ConsoleException("dbScriptDocIds: need dataSource: (a key of the datasource.<key> settings)");
      }
      Set<DeploymentDbScript> dbScripts = new LinkedHashSet<>();
      long order = 1;
      for (Object script : scripts.elementValues()) {
        dbScripts.add(new DeploymentDbScript.DeploymentDbScriptBuilder().setDataSourceUuid(dataSource.toString())
            .setDocumentId(((Value) script).longValue()).setOrderId(order++).build());
      }
      builder.setDeploymentDbScripts(dbScripts);
    }
    return builder.build();
  }

  private static Long docId(Value value) {
    return value == null || value.isNull() ? null : value.longValue();
  }

  private static JsonElement taskResultJson(Object result) {
    if (result == null) {
      return JsonNull.INSTANCE;
    }
    if (result instanceof DeploymentAsyncTask) {
      DeploymentAsyncTask t = (DeploymentAsyncTask) result;
      JsonObject o = new JsonObject();
      o.addProperty("taskId", t.getTaskId());
      o.addProperty("taskType", t.getTaskType() == null ? null : t.getTaskType().name());
      o.addProperty("taskStatus", t.getTaskStatus() == null ? null : t.getTaskStatus().name());
      o.addProperty("issuedTime", t.getIssuedTime());
      o.add("results", parseOrText(t.getJsonResults()));
      return o;
    }
    if (result instanceof Value) {
      return ValueJson.toJsonElement((Value<?>) result);
    }
    try {
      return GSON.toJsonTree(result);
    } catch (RuntimeException e) {
      return GSON.toJsonTree(result.toString());
    }
  }

  private static JsonElement parseOrText(String json) {
    if (json == null) {
      return JsonNull.INSTANCE;
    }
    try {
      return JsonParser.parseString(json);
    } catch (RuntimeException e) {
      return GSON.toJsonTree(json);
    }
  }

  // -------------------------------------------------------------------------------------------------
  // login, documents, downloads

  private String login(String[] words) {
    usage(words, 2, "login <username>");
    if (UserDirectory.get().getUserByUsername(words[1]) == null) {
      throw new ConsoleException("No user " + words[1]);
    }
    SpringSecurityContextHelper.setCurrentUsername(words[1]);
    return "logged in as " + words[1];
  }

  private String upload(String[] words) throws Exception {
    usage(words, 2, "upload <file>");
    File file = file(words[1]);
    if (!file.isFile()) {
      throw new ConsoleException("No file " + file);
    }
    String fileName = file.getName();
    int dot = fileName.lastIndexOf('.');
    String name = dot > 0 ? fileName.substring(0, dot) : fileName;
    String extension = dot > 0 ? fileName.substring(dot + 1) : "";
    ExtendedContentService contentService = context.getBean(ExtendedContentService.class);
    Document document = new Document(context.getBean(IxFolder.class).getId(), name, extension);
    Long id;
    try (InputStream in = Files.newInputStream(file.toPath());
        ContentUploadOutputStream out = contentService.uploadDocument(document, ContentConstants.UNIQUE_NONE)) {
      in.transferTo(out);
      id = out.getContentId();
    }
    contentService.activateAndMakePermanent(new Long[] {id});
    return String.valueOf(id);
  }

  private String download(String[] words) throws Exception {
    usage(words, 3, "download <document id> <file>");
    Long id = number(words[1], "document id");
    File file = file(words[2]);
    try (InputStream in = context.getBean(ExtendedContentService.class).getDocumentInputStream(id)) {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return file.length() + " bytes written to " + file;
  }

  private String portalErrorLogs(String[] words) throws Exception {
    usage(words, 7, "portal-error-logs <envId> <portalUuid> <fromMs> <toMs> <gzip> <file>");
    Long environmentId = number(words[1], "envId");
    long from = number(words[3], "fromMs");
    long to = number(words[4], "toMs");
    if (!words[5].equalsIgnoreCase("true") && !words[5].equalsIgnoreCase("false")) {
      throw new ConsoleException("gzip is true or false, not " + words[5]);
    }
    File file = file(words[6]);
    PortalErrorLogsDownloadConnectedEnvironmentHelper helper =
        context.getBean(PortalErrorLogsDownloadConnectedEnvironmentHelper.class);
    try (FileServletOutputStream out = new FileServletOutputStream(file)) {
      helper.constructConnectedEnvironmentErrorLogStreamForHttpResponse(environmentId, out, words[2],
          Boolean.parseBoolean(words[5]), from, to);
    }
    return file.length() + " bytes written to " + file;
  }

  private String pluginsZip(String[] words) throws Exception {
    usage(words, 3, "plugins-zip <deploymentUuid> <file>");
    Deployment deployment = context.getBean(DeploymentService.class).get(words[1]);
    if (deployment == null) {
      throw new ConsoleException("No deployment " + words[1]);
    }
    Optional<DocumentFile> zip = context.getBean(DeploymentPluginZipFileAccessor.class)
        .getPluginsZipDocumentFileAsAdmin(deployment);
    if (!zip.isPresent()) {
      return "The deployment " + words[1] + " has no plug-in zip";
    }
    File file = file(words[2]);
    try (InputStream in = zip.get().getInputStream()) {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return zip.get().getName() + ": " + file.length() + " bytes written to " + file;
  }

  private static void usage(String[] words, int count, String usage) {
    if (words.length != count) {
      throw new ConsoleException("usage: " + usage);
    }
  }

  private static long number(String text, String what) {
    try {
      return Long.parseLong(text);
    } catch (NumberFormatException e) {
      throw new ConsoleException(what + " is a number, not " + text);
    }
  }

  private File file(String name) {
    File f = new File(name);
    return f.isAbsolute() ? f : new File(baseDir, name);
  }

  /** The servlet stream the download endpoint would write to, over a file. */
  private static final class FileServletOutputStream extends ServletOutputStream {
    private final OutputStream out;

    FileServletOutputStream(File file) throws IOException {
      this.out = new FileOutputStream(file);
    }

    @Override
    public void write(int b) throws IOException {
      out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
      out.flush();
    }

    @Override
    public void close() throws IOException {
      out.close();
    }

    /**
     * In this stub isReady always returns true because every write goes straight to a
     * FileOutputStream and blocks until it is done. A container's ServletOutputStream returns
     * false when a non-blocking write cannot go on yet, and later calls the listener's
     * onWritePossible.
     */
    @Override
    public boolean isReady() {
      return true;
    }

    /**
     * A container's ServletOutputStream accepts a WriteListener and switches to non-blocking
     * writes. This stub only writes blocking, so it rejects any listener with
     * UnsupportedOperationException.
     */
    @Override
    public void setWriteListener(WriteListener writeListener) {
      throw new UnsupportedOperationException("Blocking stream");
    }
  }

  // -------------------------------------------------------------------------------------------------
  // The parser: call := name '(' [arg {',' arg}] ')'; arg := [name ':'] expr;
  // expr := string | number | true | false | null | '[' exprs ']' | '{' key ':' expr, ... '}' | call

  /** A mistake of the user: printed as it is. */
  static final class ConsoleException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    ConsoleException(String message) {
      super(message);
    }
  }

  static final class Call {
    final String name;
    final List<Object> positional = new ArrayList<>();
    final Map<String,Object> keyworded = new LinkedHashMap<>();

    Call(String name) {
      this.name = name;
    }
  }

  static final class ListNode {
    final List<Object> items = new ArrayList<>();
  }

  static final class MapNode {
    final Map<String,Object> entries = new LinkedHashMap<>();
  }

  static final class Parser {
    private final String text;
    private int pos;

    Parser(String text) {
      this.text = text;
    }

    /** One call and nothing after it. */
    Call parseCommand() {
      skipSpaces();
      String name = name();
      if (name == null) {
        throw error("a function, reaction or command name");
      }
      Call call = callAfterName(name);
      skipSpaces();
      if (pos < text.length()) {
        throw error("the end of the line");
      }
      return call;
    }

    private Call callAfterName(String name) {
      skipSpaces();
      expect('(');
      Call call = new Call(name);
      skipSpaces();
      if (peek() == ')') {
        pos++;
        return call;
      }
      do {
        skipSpaces();
        int start = pos;
        String keyword = name();
        skipSpaces();
        if (keyword != null && peek() == ':') {
          pos++;
          if (call.keyworded.containsKey(keyword)) {
            throw new ConsoleException("The keyword " + keyword + " is given twice");
          }
          call.keyworded.put(keyword, expression());
        } else {
          pos = start;
          if (!call.keyworded.isEmpty()) {
            throw error("a keyword argument (positional arguments come first)");
          }
          call.positional.add(expression());
        }
        skipSpaces();
      } while (accept(','));
      expect(')');
      return call;
    }

    private Object expression() {
      skipSpaces();
      char c = peek();
      if (c == '"') {
        return Type.STRING.valueOf(string());
      }
      if (c == '-' || Character.isDigit(c)) {
        return number();
      }
      if (c == '[') {
        pos++;
        ListNode list = new ListNode();
        skipSpaces();
        if (!accept(']')) {
          do {
            list.items.add(expression());
            skipSpaces();
          } while (accept(','));
          expect(']');
        }
        return list;
      }
      if (c == '{') {
        pos++;
        MapNode map = new MapNode();
        skipSpaces();
        if (!accept('}')) {
          do {
            skipSpaces();
            String key = peek() == '"' ? string() : name();
            if (key == null) {
              throw error("a key");
            }
            skipSpaces();
            expect(':');
            map.entries.put(key, expression());
            skipSpaces();
          } while (accept(','));
          expect('}');
        }
        return map;
      }
      String name = name();
      if (name == null) {
        throw error("a value");
      }
      skipSpaces();
      if (peek() != '(') {
        switch (name) {
          case "true":
            return Value.TRUE;
          case "false":
            return Value.FALSE;
          case "null":
            return Type.NULL.nullValue();
          default:
            if (name.startsWith("type!") && typeNamed(name.substring(5)) != null) {
              return Type.TYPE.valueOf(typeNamed(name.substring(5)));
            }
            throw error("( after " + name);
        }
      }
      return callAfterName(name);
    }

    /** The type of that name ("Text", "Record Type") or of that local name of its QName ("RecordType"); null if none. */
    private static Type<?> typeNamed(String name) {
      Type<?> type = Type.getType(name);
      return type != null ? type : Type.getType("{" + Type.NAMESPACE + "}" + name);
    }

    /** A name: letters, digits, _ and ., with an optional domain prefix (sys! or SYS:). Null when none is here. */
    private String name() {
      int start = pos;
      while (pos < text.length() && isNameChar(text.charAt(pos))) {
        pos++;
      }
      if (pos == start || Character.isDigit(text.charAt(start))) {
        pos = start;
        return null;
      }
      // A domain prefix: sys!name, or SYS:name with the name right after the colon.
      if (pos + 1 < text.length() && (text.charAt(pos) == '!' || (text.charAt(pos) == ':'
          && isDomain(text.substring(start, pos)))) && isNameChar(text.charAt(pos + 1))) {
        pos++;
        while (pos < text.length() && isNameChar(text.charAt(pos))) {
          pos++;
        }
      }
      return text.substring(start, pos);
    }

    private static boolean isDomain(String prefix) {
      return Arrays.stream(Domain.values()).anyMatch(d -> d.getPrefix().equalsIgnoreCase(prefix));
    }

    private static boolean isNameChar(char c) {
      return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    private String string() {
      expect('"');
      StringBuilder sb = new StringBuilder();
      while (pos < text.length()) {
        char c = text.charAt(pos++);
        if (c == '"') {
          return sb.toString();
        }
        if (c == '\\' && pos < text.length()) {
          char e = text.charAt(pos++);
          switch (e) {
            case 'n':
              sb.append('\n');
              break;
            case 't':
              sb.append('\t');
              break;
            default:
              sb.append(e);
          }
        } else {
          sb.append(c);
        }
      }
      throw error("the closing \"");
    }

    private Value number() {
      int start = pos;
      if (peek() == '-') {
        pos++;
      }
      while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || ".eE+-".indexOf(text.charAt(pos)) >= 0)) {
        char c = text.charAt(pos);
        if ((c == '+' || c == '-') && "eE".indexOf(text.charAt(pos - 1)) < 0) {
          break;
        }
        pos++;
      }
      String literal = text.substring(start, pos);
      try {
        if (literal.matches("-?\\d+")) {
          long n = Long.parseLong(literal);
          if (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) {
            return Type.INTEGER.valueOf((int) n);
          }
        }
        return Type.DOUBLE.valueOf(Double.parseDouble(literal));
      } catch (NumberFormatException e) {
        pos = start;
        throw error("a number");
      }
    }

    private void skipSpaces() {
      while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
        pos++;
      }
    }

    private char peek() {
      return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private boolean accept(char c) {
      if (peek() == c) {
        pos++;
        return true;
      }
      return false;
    }

    private void expect(char c) {
      if (!accept(c)) {
        throw error("'" + c + "'");
      }
    }

    private ConsoleException error(String expected) {
      String rest = pos < text.length() ? "'" + text.substring(pos, Math.min(text.length(), pos + 20)) + "'" : "the end";
      return new ConsoleException("Expected " + expected + " at column " + (pos + 1) + ", found " + rest);
    }
  }
}
