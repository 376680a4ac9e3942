/*
 * Runs one blocking request and reply over a MINA socket. sendRequest builds a fresh
 * NioSocketConnector whose object-serialization codec accepts only String. It connects within 20
 * seconds, writes the request payload, reads one reply through the session's read operation and
 * parses it as JSON. getInstance hands out one shared instance, and cleanup resets its session,
 * future and connector fields before and after each request, so sendRequest is synchronized to
 * allow one exchange at a time. The handler callbacks only log traffic and errors.
 */
package com.sydatro.plug.nio;

import com.sydatro.plug.R;
import com.sydatro.plug.exception.NetworkException;
import com.sydatro.plug.utils.CommonUtils;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONException;
import org.json.JSONObject;

public class NIOConnection extends IoHandlerAdapter {
	/**
	 * Shared instance. getInstance overwrites its address on every call, but sendRequest connects
	 * to the address passed to it.
	 */
	private static NIOConnection inst;
	
	private IoSession session;
	private ConnectFuture connectFuture;
	private NioSocketConnector connector;
	private InetSocketAddress address;
	private ExecutorService executor;
	
	public synchronized static NIOConnection getInstance(InetSocketAddress  address){
		if(inst == null){
			return inst = new NIOConnection(address);
		}
		inst.address = address;
		return inst;
	}
	
	private NIOConnection(InetSocketAddress address){
		this.address = address;
		executor = Executors.newFixedThreadPool(1);
	}
	/**
	 * 同步的请求
	 */
	public synchronized Map<String,Object> sendRequest(final RequestBuilder request, final InetSocketAddress address) throws NetworkException{
		Map<String,Object> result = new HashMap<String,Object>();
		try{
			//结束前继的任务
			cleanup(0);
			
			//创建任务
			System.out.println(address.toString());
			// The target address is recorded in the result map. RequestBuilder.sendTo reads only
			// the "data" key from it.
			result.put("NIOMessage",address.toString());
			if(!CommonUtils.isNetworkAvailable(request.getContext())){
				throw new NetworkException(CommonUtils.context.getString(R.string.common_toast_net_content_fail));
			}
            connector = new NioSocketConnector();
            connector.setConnectTimeoutMillis(20000);
            connector.setHandler(this);
            ObjectSerializationCodecFactory codecFactory = new ObjectSerializationCodecFactory();
            // Only String objects may be deserialized from the wire, which matches the string
            // payload written below.
            codecFactory.accept(String.class.getName());
            connector.getFilterChain().addLast( "codec", 
            		new ProtocolCodecFilter(codecFactory));
            // MINA's session.read() requires this flag, and the reply is read below through that
            // call.
            connector.getSessionConfig().setUseReadOperation(true);
            

            try {
            connectFuture = connector.connect(address);
            // Waits up to 20 seconds. A failed connect makes getSession() throw into the catch
            // below, and a connect that is still pending leaves the session null.
            connectFuture.awaitUninterruptibly(20*1000);
            session = connectFuture.getSession();
            } catch (Exception e) {
            	result.put("step", "3");
				result.put("Exception",e.getMessage());
				e.printStackTrace();
				throw new NetworkException(CommonUtils.context.getString(R.string.common_toast_error_net_connect));
			}
            // Null here means the connect did not finish within the wait.
            if ( session == null ) {
            	throw new NetworkException(CommonUtils.context.getString(R.string.common_toast_error_net_connect));
            }
            session.write(request.toPayload());
            
            // Blocks with no timeout of its own. The caller's wait in RequestBuilder.sendTo is
            // what bounds how long the request can take.
            Object responseText = session.read()
            		.awaitUninterruptibly()
            		.getMessage();

            JSONObject response = null;
            if(responseText != null){
            	response = new JSONObject(responseText.toString());
            }

            if(response == null){
            	throw new NetworkException(CommonUtils.context.getString(R.string.common_toast_error_net_connect));
            }
            // A RESP_CODE other than "0" counts as a server failure, and RESP_DES becomes the
            // exception message. A missing key throws JSONException, which maps to the generic
            // connect error below.
            if(!response.getString("RESP_CODE").equals("0")){
            	throw new NetworkException(response.getString("RESP_DES"));
            }

            result.put("step", "5");
			result.put("data", response);
		}catch(JSONException e){
			e.printStackTrace();
			throw new NetworkException(CommonUtils.context.getString(R.string.common_toast_error_net_connect));
		}finally{
			// Closes and releases the connection whether the exchange returned or threw, so a
			// finished call leaves no open session.
			cleanup(1);
		}
		return result;
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		super.exceptionCaught(session, cause);
		System.out.println("ERROR:"+cause.toString());
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		super.messageSent(session, message);
		System.out.println("SEND:"+message.toString());
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		super.messageReceived(session, message);
		System.out.println("RECV:"+message.toString());
	}
	
	/**
	 * 结束之前的请求
	 */
	public void cleanup(int type){
        if ( type == 1 ) {
	        if (session != null) {
	        	session.close( true );
	        }
	        if (connectFuture != null) {
	        	connectFuture.cancel();
	        }
	        if (connector != null) {
	        	try {
					connector.dispose();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
        }
    	session = null;
        connectFuture = null;
        connector = null;
	}
	
}
