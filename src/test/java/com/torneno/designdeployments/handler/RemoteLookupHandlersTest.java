/*
 * Checks the target environment's lookup endpoints as the source reaches them over real HTTP. User
 * and deployment-status lookups go through the source's own retriever beans against connected
 * environment TARGET, so each call covers both the client and the target's handler. The
 * design-object comparison test builds a multipart request by hand, with the caller's URL in the
 * environment header. It reads the reply back as a single "code body" string. The user and
 * comparison tests start the target explicitly. The status test gets its deployment uuid from
 * TwoEnvironments.deployment instead.
 */
package com.torneno.designdeployments.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.designdeployments.data.DeploymentStatusRetriever;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.data.DeploymentUserRetriever.UserFormat;
import com.torneno.designdeployments.functions.TwoEnvironments;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.host.Settings;
import com.torneno.host.TestEnvironment;

/** The target's lookup handlers, reached over HTTP by the source's own clients (the user lookup among them). */
class RemoteLookupHandlersTest {
  /**
   * Connected environment id of the target as the source records it. The same value is passed to
   * every remote lookup and to the deployments built by incomingFrom.
   */
  private static final Long TARGET = 2L;
  /**
   * User uuids the target resolves: per the assertions below, one maps to dana.designer and the
   * other to admin.
   */
  private static final String DANA = "c63e2b80-4daf-4a7c-9e95-3b2f4a5d6002";
  private static final String ADMIN = "c63e2b80-4daf-4a7c-9e95-3b2f4a5d6001";

  @Test
  void usersOfTheTargetAreLookedUpByUuid() throws Exception {
    TestEnvironment.startTarget();
    DeploymentUserRetriever users = TestEnvironment.source().getBean(DeploymentUserRetriever.class);
    // deploymentUuidToUsername, deploymentUserUuidToDisplayName: the requester of a deployment that came from the target
    assertEquals("dana.designer", users.getRequesterUserInfoFromDeployment(incomingFrom(DANA), UserFormat.USERNAME));
    assertEquals("Dana Designer", users.getRequesterUserInfoFromDeployment(incomingFrom(DANA), UserFormat.DISPLAY_NAME));
    // An unknown user comes back as its uuid, which callers such as compareApproverAndRequesterUsers treat as unknown.
    assertEquals("no-such-user", users.getRequesterUserInfoFromDeployment(incomingFrom("no-such-user"), UserFormat.USERNAME));
    // deploymentUuidToUserEmail keeps unknown users out; deploymentUuidToUsernameBatch answers in order
    assertEquals(Map.of(DANA, "dana.designer@example.com"), users.getUserEmailsFromRemote(TARGET, Set.of(DANA, "nobody")));
    assertEquals(Map.of(DANA, "dana.designer", ADMIN, "admin"), users.getUsernamesFromRemote(TARGET, Set.of(DANA, ADMIN)));
  }

  @Test
  void statusesOfTargetDeploymentsAreLookedUpByUuid() throws Exception {
    String uuid = TwoEnvironments.deployment();
    DeploymentStatusRetriever statuses = TestEnvironment.source().getBean(DeploymentStatusRetriever.class);
    // The expected map shows the target reports this uuid as COMPLETED, while a freshly generated
    // random uuid is left out of the answer entirely.
    assertEquals(Map.of(uuid, Deployment.Status.COMPLETED),
        statuses.getResultsFromRemote(TARGET, List.of(uuid, UUID.randomUUID().toString())));
  }

  /** rdoComparisonStatus, POSTed as another environment's platform does: multipart metadata and zip. */
  @Test
  void designObjectComparisonAnswersForAPackagedObject() throws Exception {
    TestEnvironment.startTarget();
    ApplicationContext source = TestEnvironment.source();
    // The target's URL is read from the source's connected environment record, so the request goes
    // where the source's own clients would send it.
    String targetUrl = source.getBean(ConnectedEnvironmentsService.class).getConnectedEnvironment(TARGET).getUrl();
    // The source's own URL is sent as the caller header; the 403 case below swaps it for a
    // different URL.
    String ownUrl = Settings.get().value("env.url");
    String recordType = "{\"typeQName\": \"{urn:torneno:ix}RecordType\"}";
    // A well-formed record type object with a fresh uuid compares as new, answered with status
    // 200.
    assertEquals("200 {\"comparisonStatus\":\"new\"}", post(targetUrl, ownUrl, recordType, newRecordTypeZip()));
    // An unknown type QName makes the handler answer 500, and so does a request with no zip part
    // on the next line.
    assertEquals(500, status(post(targetUrl, ownUrl, "{\"typeQName\": \"{urn:torneno:ix}NoSuchType\"}", newRecordTypeZip())));
    assertEquals(500, status(post(targetUrl, ownUrl, recordType, null)));
    // The body is the same as in the 200 case, but the caller URL is not the source's own, and the
    // target answers 403.
    assertEquals(403, status(post(targetUrl, "http://127.0.0.1:1", recordType, newRecordTypeZip())));
  }

  /**
   * Sets only the type, remote environment id and requester uuid, leaving the rest to the
   * builder's defaults. The random uuid keeps each built deployment distinct.
   */
  private static Deployment incomingFrom(String requesterUuid) {
    return new Deployment.DeploymentBuilder().setUuid(UUID.randomUUID().toString()).setType(Deployment.Type.INCOMING)
        .setRemoteEnvId(TARGET).setRequesterUuid(requesterUuid).build();
  }

  /**
   * Returns "<status> <body>", so callers can compare the whole answer or, through status, just
   * the code. A null zip omits the zipFile part to produce the missing-file case.
   */
  private static String post(String targetUrl, String callerUrl, String metadata, byte[] zip) throws Exception {
    MultipartEntityBuilder body = MultipartEntityBuilder.create().addTextBody("metadata", metadata, ContentType.APPLICATION_JSON);
    if (zip != null) {
      body.addBinaryBody("zipFile", zip, ContentType.create("application/zip"), "object.zip");
    }
    HttpEntity entity = body.build();
    HttpPost post = new HttpPost(targetUrl + "/ce/rdoComparisonStatus");
    // The header names the calling environment. The 403 case shows a different URL here changes
    // the outcome even with an identical body.
    post.setHeader(ConnectedEnvironmentsService.ENVIRONMENT_URL_HEADER, callerUrl);
    post.setEntity(entity);
    // try-with-resources closes the client only after the body has been read into a string, so
    // nothing stays open between requests.
    try (CloseableHttpClient client = HttpClients.createDefault()) {
      HttpResponse response = client.execute(post);
      // A response without an entity yields an empty body text instead of a null dereference.
      String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
      return response.getStatusLine().getStatusCode() + " " + text;
    }
  }

  /**
   * Takes the first three characters of post's answer, e.g. "500 ..." gives 500. This relies on
   * HTTP status codes being three digits.
   */
  private static int status(String answer) {
    return Integer.parseInt(answer.substring(0, 3));
  }

  /**
   * Builds a one-entry zip in memory: an XML object of type RecordType under recordType/, with a
   * fresh uuid so the target sees it as new on every call.
   */
  private static byte[] newRecordTypeZip() throws Exception {
    String uuid = UUID.randomUUID().toString();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("recordType/" + uuid + ".xml"));
      zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<object><uuid>" + uuid + "</uuid><type>RecordType</type>"
          + "<name>EXP Claim</name><version>1</version><application>" + TwoEnvironments.APP_UUID + "</application></object>")
          .getBytes(StandardCharsets.UTF_8));
      // The entry is closed and then the stream is closed by the try block, which completes the
      // archive before toByteArray reads it.
      zip.closeEntry();
    }
    return bytes.toByteArray();
  }
}
