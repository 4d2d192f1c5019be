/* Part of the small working replacement for Linphone's Java API (org.linphone.core), which no registry
 * here serves: only the members that PAccessSipManager calls. The Core hands SIP signalling to one
 * JAIN-SIP stack (gov.nist) and its digest helper. Audio devices are a plain stand-in and no RTP is
 * sent: the SDP only offers and answers the payload types left enabled. Listener callbacks are
 * posted to the main thread, as Linphone's are on Android. */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Core implements SipListener {
    final Factory factory;
    final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final List<AuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final Set<ClientTransaction> authorized = ConcurrentHashMap.newKeySet();
    private final PayloadType[] payloadTypes = {
            new PayloadType("opus", 96, 48000), new PayloadType("speex", 97, 16000),
            new PayloadType("PCMU", 0, 8000), new PayloadType("PCMA", 8, 8000),
            new PayloadType("G722", 9, 8000), new PayloadType("GSM", 3, 8000)
    };
    /**
     * Always these two fixed devices, unlike Linphone, which lists the devices the phone reports.
     */
    private final AudioDevice[] audioDevices = {
            new AudioDevice(AudioDevice.Type.Earpiece), new AudioDevice(AudioDevice.Type.Speaker)
    };
    private Account defaultAccount;
    private SipStackImpl stack;
    private SipProvider provider;
    AuthenticationHelper auth;
    private String localAddress;

    Core(Factory factory) {
        this.factory = factory;
    }

    public void addListener(CoreListenerStub listener) { listeners.add(listener); }
    public AudioDevice[] getAudioDevices() { return audioDevices; }
    public AudioDevice[] getExtendedAudioDevices() { return audioDevices; }
    public PayloadType[] getAudioPayloadTypes() { return payloadTypes; }
    public NatPolicy createNatPolicy() { return new NatPolicy(); }
    /** No policy is set on the Core itself: each account carries its own. */
    public NatPolicy getNatPolicy() { return null; }
    public AccountParams createAccountParams() { return new AccountParams(); }
    public Account createAccount(AccountParams params) { return new Account(this, params); }
    /**
     * Ignores the call and gives defaults (audio on, video off), unlike Linphone, which starts
     * from that call's current parameters.
     */
    public CallParams createCallParams(Call call) { return new CallParams(); }
    public void addAuthInfo(AuthInfo info) { authInfos.add(info); }
    public void clearAllAuthInfo() { authInfos.clear(); }
    public void setDefaultAccount(Account account) { defaultAccount = account; }
    public Account getDefaultAccount() { return defaultAccount; }

    /** Starts the SIP stack; its listening point opens with the first account, towards its server. */
    public void start() {
        try {
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "linphone-" + System.identityHashCode(this));
            stack = new SipStackImpl(properties);
            auth = stack.getAuthenticationHelper((transaction, realm) -> {
                for (AuthInfo info : authInfos) if (info.realm == null || info.realm.equals(realm)) return info;
                return null;
            }, factory.headers);
            stack.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void addAccount(Account account) {
        if (account.getParams().registerEnabled) account.register(Account.EXPIRES);
    }

    public void removeAccount(Account account) {
        if (account == defaultAccount) defaultAccount = null;
        account.unregister();
    }

    /** The listening point for the server's transport, opened on a free port of the local address that reaches it. */
    synchronized ListeningPoint listeningPoint(Address server) throws Exception {
        String transport = server.transport();
        if (provider != null && provider.getListeningPoint(transport) != null) return provider.getListeningPoint(transport);
        if (localAddress == null) {
            // connect() on a datagram socket sends nothing: it only picks the route.
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(InetAddress.getByName(server.uri().getHost()), 9);
                localAddress = probe.getLocalAddress().getHostAddress();
            }
        }
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(localAddress))) {
            port = free.getLocalPort();
        }
        ListeningPoint point = stack.createListeningPoint(localAddress, port, transport);
        if (provider == null) {
            provider = stack.createSipProvider(point);
            provider.addSipListener(this);
        } else {
            provider.addListeningPoint(point);
        }
        return point;
    }

    CallIdHeader newCallId(Address server) throws Exception {
        listeningPoint(server);
        return provider.getNewCallId();
    }

    Request request(String method, URI uri, Address from, Address to, CallIdHeader callId, long cseq, Address server) throws Exception {
        ListeningPoint point = listeningPoint(server);
        HeaderFactory headers = factory.headers;
        Request request = factory.messages.createRequest(uri, method, callId, headers.createCSeqHeader(cseq, method),
                headers.createFromHeader(from.address, tag()), headers.createToHeader(to.address, null),
                new ArrayList<>(List.of(headers.createViaHeader(localAddress, point.getPort(), point.getTransport(), null))),
                headers.createMaxForwardsHeader(70));
        request.addHeader(contact(from, server));
        return request;
    }

    private ContactHeader contact(Address user, Address server) throws Exception {
        ListeningPoint point = listeningPoint(server);
        SipURI uri = factory.addresses.createSipURI(user.getUsername(), localAddress + ":" + point.getPort());
        uri.setTransportParam(point.getTransport());
        return factory.headers.createContactHeader(factory.addresses.createAddress(uri));
    }

    private String tag() {
        return Long.toHexString(random.nextLong());
    }

    ClientTransaction send(Request request, Object owner) throws Exception {
        factory.log("SIP sending " + request.getMethod() + " " + request.getRequestURI());
        ClientTransaction transaction = provider.getNewClientTransaction(request);
        transaction.setApplicationData(owner);
        transaction.sendRequest();
        return transaction;
    }

    void report(Account account, RegistrationState state, String message) {
        account.state = state;
        main.post(() -> {
            for (CoreListenerStub listener : listeners) listener.onAccountRegistrationStateChanged(this, account, state, message);
        });
    }

    private void report(Call call, Call.State state, String message) {
        call.state = state;
        main.post(() -> {
            for (CoreListenerStub listener : listeners) listener.onCallStateChanged(this, call, state, message);
        });
    }

    /** Sends INVITE through the account's server when it is the outbound proxy; null when it cannot be sent. */
    public synchronized Call inviteAddressWithParams(Address to, CallParams params) {
        Account account = defaultAccount;
        if (account == null) return null;
        try {
            Address server = account.server();
            CallIdHeader callId = newCallId(server);
            Request invite = request(Request.INVITE, (URI) to.uri().clone(), account.identity(), to, callId, 1, server);
            if (account.getParams().outboundProxy) {
                SipURI proxy = (SipURI) server.uri().clone();
                proxy.setLrParam();
                invite.addHeader(factory.headers.createRouteHeader(factory.addresses.createAddress(proxy)));
            }
            // The params argument is never read: the offer is audio only and lists every enabled
            // payload type, unlike Linphone, which builds it from the given CallParams.
            invite.setContent(sdp(accepted("")), factory.headers.createContentTypeHeader("application", "sdp"));
            Call call = new Call(this, Call.Dir.Outgoing, to, callId.getCallId(), account);
            calls.put(call.id, call);
            report(call, Call.State.OutgoingInit, "Starting outgoing call");
            call.transaction = send(invite, call);
            report(call, Call.State.OutgoingProgress, "Outgoing call in progress");
            return call;
        } catch (Exception e) {
            return null;
        }
    }

    synchronized void accept(Call call) {
        try {
            Response ok = response(call.serverTransaction.getRequest(), Response.OK, call);
            ok.setContent(call.answer, factory.headers.createContentTypeHeader("application", "sdp"));
            call.serverTransaction.sendResponse(ok);
            call.dialog = call.serverTransaction.getDialog();
            report(call, Call.State.Connected, "Connected");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** CANCEL before an answer to our INVITE, a decline before we answer, BYE once connected. */
    synchronized void terminate(Call call) {
        if (calls.remove(call.id) == null) return;
        try {
            if (call.state == Call.State.Connected || call.state == Call.State.StreamsRunning) {
                call.dialog.sendRequest(provider.getNewClientTransaction(call.dialog.createRequest(Request.BYE)));
            } else if (call.dir == Call.Dir.Outgoing) {
                send(call.transaction.createCancel(), null);
            } else {
                call.serverTransaction.sendResponse(response(call.serverTransaction.getRequest(), Response.DECLINE, call));
            }
        } catch (Exception e) {
            factory.log("SIP terminate: " + e);
        }
        ended(call);
    }

    private void ended(Call call) {
        report(call, Call.State.End, "Call terminated");
        report(call, Call.State.Released, "Call released");
    }

    private Response response(Request request, int code, Call call) throws Exception {
        Response response = factory.messages.createResponse(code, request);
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(call.tag);
        response.addHeader(contact(call.account.identity(), call.account.server()));
        return response;
    }

    /** The enabled payload types; with an offer, only those whose static number it lists. */
    private List<PayloadType> accepted(String offer) {
        Matcher media = Pattern.compile("(?m)^m=audio \\d+ \\S+([ \\d]*)").matcher(offer);
        String numbers = media.find() ? media.group(1) + " " : null;
        List<PayloadType> accepted = new ArrayList<>();
        for (PayloadType type : payloadTypes) {
            if (type.enabled && (offer.isEmpty() || numbers != null && type.number < 96 && numbers.contains(" " + type.number + " "))) accepted.add(type);
        }
        return accepted;
    }

    private String sdp(List<PayloadType> types) {
        StringBuilder media = new StringBuilder("m=audio 7078 RTP/AVP"), maps = new StringBuilder();
        for (PayloadType type : types) {
            media.append(' ').append(type.number);
            maps.append("a=rtpmap:").append(type.number).append(' ').append(type.mimeType).append('/').append(type.clockRate).append("\r\n");
        }
        long session = System.currentTimeMillis();
        return "v=0\r\no=- " + session + " " + session + " IN IP4 " + localAddress + "\r\ns=Talk\r\nc=IN IP4 " + localAddress
                + "\r\nt=0 0\r\n" + media + "\r\n" + maps;
    }

    @Override
    public synchronized void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        factory.log("SIP received " + method + " " + request.getRequestURI());
        Call call = calls.get(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
        try {
            if (Request.ACK.equals(method)) {
                if (call != null && call.state == Call.State.Connected) report(call, Call.State.StreamsRunning, "Streams running");
                return;
            }
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null) transaction = provider.getNewServerTransaction(request);
            if (Request.INVITE.equals(method) && call == null) {
                incoming(request, transaction);
            } else if (call != null && (Request.BYE.equals(method) || Request.CANCEL.equals(method))) {
                transaction.sendResponse(factory.messages.createResponse(Response.OK, request));
                if (Request.CANCEL.equals(method)) {
                    call.serverTransaction.sendResponse(response(call.serverTransaction.getRequest(), Response.REQUEST_TERMINATED, call));
                }
                if (calls.remove(call.id) != null) ended(call);
            } else {
                transaction.sendResponse(factory.messages.createResponse(
                        call == null ? Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST : Response.NOT_IMPLEMENTED, request));
            }
        } catch (Exception e) {
            factory.log("SIP request failed: " + e);
        }
    }

    /** An INVITE: 180 and IncomingReceived; busy while another call goes on, 488 when no enabled codec is offered. */
    private void incoming(Request request, ServerTransaction transaction) throws Exception {
        String offer = request.getRawContent() == null ? "" : new String(request.getRawContent());
        List<PayloadType> accepted = accepted(offer);
        int refusal = defaultAccount == null ? Response.TEMPORARILY_UNAVAILABLE : !calls.isEmpty() ? Response.BUSY_HERE
                : accepted.isEmpty() ? Response.NOT_ACCEPTABLE_HERE : 0;
        if (refusal != 0) {
            transaction.sendResponse(factory.messages.createResponse(refusal, request));
            return;
        }
        FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
        Call call = new Call(this, Call.Dir.Incoming, new Address(from.getAddress()),
                ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId(), defaultAccount);
        call.serverTransaction = transaction;
        call.tag = tag();
        call.answer = sdp(accepted);
        calls.put(call.id, call);
        transaction.sendResponse(response(request, Response.RINGING, call));
        report(call, Call.State.IncomingReceived, "Incoming call");
    }

    @Override
    public synchronized void processResponse(ResponseEvent event) {
        ClientTransaction transaction = event.getClientTransaction();
        if (transaction == null) return;
        Response response = event.getResponse();
        int code = response.getStatusCode();
        Object owner = transaction.getApplicationData();
        factory.log("SIP received " + code + " " + response.getReasonPhrase());
        // A challenge is answered once; a second one for the answered request is a failure.
        boolean answered = code >= 200 && authorized.remove(transaction);
        if ((code == 401 || code == 407) && !answered) {
            try {
                ClientTransaction retry = auth.handleChallenge(response, transaction, provider, -1);
                retry.setApplicationData(owner);
                authorized.add(retry);
                if (owner instanceof Call) ((Call) owner).transaction = retry;
                retry.sendRequest();
                return;
            } catch (Exception e) {
                factory.log("SIP challenge not answered: " + e);
            }
        }
        if (owner instanceof Account) {
            ((Account) owner).onResponse(response);
        } else if (owner instanceof Call && calls.get(((Call) owner).id) == owner) {
            Call call = (Call) owner;
            if (code == Response.RINGING || code == Response.SESSION_PROGRESS) {
                report(call, Call.State.OutgoingRinging, "Remote ringing");
            } else if (code >= 200 && code < 300) {
                try {
                    call.dialog = event.getDialog();
                    long cseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
                    call.dialog.sendAck(call.dialog.createAck(cseq));
                    report(call, Call.State.Connected, "Connected");
                    report(call, Call.State.StreamsRunning, "Streams running");
                } catch (Exception e) {
                    factory.log("SIP ACK failed: " + e);
                }
            } else if (code >= 300 && calls.remove(call.id) != null) {
                report(call, Call.State.Error, response.getReasonPhrase());
            }
        }
    }

    @Override
    public synchronized void processTimeout(TimeoutEvent event) {
        ClientTransaction transaction = event.getClientTransaction();
        Object owner = transaction == null ? null : transaction.getApplicationData();
        if (owner instanceof Account) ((Account) owner).onFailure("Request Timeout");
        if (owner instanceof Call && calls.remove(((Call) owner).id) != null) report((Call) owner, Call.State.Error, "Request Timeout");
    }

    @Override
    public void processIOException(IOExceptionEvent event) {}

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {}

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {}
}
