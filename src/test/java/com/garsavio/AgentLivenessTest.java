package com.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsavio.rpc.RpcErrorResponse;
import com.garsavio.rpc.RpcMethodResponse;
import com.garsavio.rpc.RpcMethodCall;
import com.garsavio.testing.AgentClient;
import com.garsavio.testing.AgentFixture;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** Liveness and the dispatcher's replies to calls it cannot run. */
public class AgentLivenessTest extends AgentFixture {

	@Test
	public void synAnswersNPlusOneWithTheCallsId() throws Exception {
		agent.send("<?xml version=\"1.0\"?>\n<methodCall id=\"7\"><methodName>Syn</methodName>"
				+ "<params><param><value><int>41</int></value></param></params></methodCall>\n");
		assertEquals("<methodResponse id=\"7\"><params><param><value><int>42</int></value></param></params></methodResponse>",
				agent.receive(20000));
	}

	@Test
	public void pingAnswersNothing() throws Exception {
		agent.send("<methodCall id=\"3\"><methodName>ping</methodName></methodCall>");
		assertNull(agent.receive(500));
		RpcMethodResponse syn = agent.call("Syn", 1);
		assertEquals(2, syn.getResult());
	}

	@Test
	public void unknownMethodIsAnsweredWithTheCallsId() throws Exception {
		RpcMethodResponse response = agent.call("NoSuch", 1);
		assertEquals("Unknown Method: NoSuch", response.getResult());
		assertEquals(1, response.messageId);
	}

	@Test
	public void wrongParametersGetTheContractsError() throws Exception {
		RpcMethodResponse tooFew = agent.call("GetChilds");
		assertTrue(tooFew instanceof RpcErrorResponse);
		assertEquals(1, ((RpcErrorResponse) tooFew).code);
		assertEquals("Invalid number of Arguments. Expected 1 but got 0", ((RpcErrorResponse) tooFew).message);
		RpcErrorResponse wrongType = (RpcErrorResponse) agent.call("GetProperties", 1, "yes");
		assertEquals("Invalid type. Expected Booleanbut got String", wrongType.message);
		assertEquals(tooFew.messageId + 1, wrongType.messageId);
	}

	@Test
	public void callsSplitOrJoinedOnTheWireAreEachAnswered() throws Exception {
		byte[] first = new RpcMethodCall(5, "Syn", 1).serialize().getBytes(StandardCharsets.UTF_8);
		String second = new RpcMethodCall(6, "GetProperties", 99999, "\u00e9t\u00e9").serialize();
		String third = new RpcMethodCall(8, "Syn", 10).serialize();
		agent.send(new String(first, 0, 20, StandardCharsets.UTF_8));
		AgentClient.idle(100);
		agent.send(new String(first, 20, first.length - 20, StandardCharsets.UTF_8) + second + third);
		assertEquals(2, AgentClient.parse(agent.receive(20000)).getResult());
		RpcErrorResponse contract = (RpcErrorResponse) AgentClient.parse(agent.receive(20000));
		assertEquals(6, contract.messageId);
		assertEquals("Invalid type. Expected Booleanbut got String", contract.message);
		RpcMethodResponse last = AgentClient.parse(agent.receive(20000));
		assertEquals(8, last.messageId);
		assertEquals(11, last.getResult());
	}
}
