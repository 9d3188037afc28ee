/*
 * Builds the SyncML Cred element a client sends to authenticate to a server, choosing how to
 * encode the credential data by its type. Basic credentials are Base64-encoded as given. MD5
 * credentials are digested and Base64-encoded, joined with ':' and the extension query data or the
 * nonce, then digested and Base64-encoded again. The result goes into a Cred node that holds a
 * Meta with type and format, plus a binary Data child.
 */
package se.melterel.keso.sync.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import se.melterel.keso.codec2.Base64Encoder;
import se.melterel.keso.sync.SyncException;
import se.melterel.keso.sync.representation.ParentNode;

public class SyncMLAuthentication implements Authentication
{
	protected static final String SYNCML_AUTH_BASIC = "syncml:auth-basic";
	protected static final String SYNCML_AUTH_MD5 = "syncml:auth-md5";
	
	@Override
	public ParentNode serverAuthentication(String credentialType, String credFormat, byte[] credData, byte[] nonce, byte[] syncMLExtAuthQueryData) throws SyncException
	{
		// A null credential type means no authentication is sent, and the method returns null.
		if (credentialType!=null)
		{
			Base64Encoder encoder = new Base64Encoder();
			if (SYNCML_AUTH_BASIC.equals(credentialType))
			{
				try{
					credData = Base64Encoder.toByteArray(encoder.encodeAsBytes(credData));
				}catch (IOException e) {}
			}
			else
				if (SYNCML_AUTH_MD5.equals(credentialType))
				{
					try{			
						MessageDigest digest = MessageDigest.getInstance("md5");
						ByteArrayOutputStream buffer = new ByteArrayOutputStream(64);
						buffer.write(Base64Encoder.toByteArray(encoder.encodeAsBytes(digest.digest(credData))));
						buffer.write(':');
						// Extension query data is used in preference to the nonce. If both are
						// null, the second digest covers only the Base64 hash followed by ':'.
						if (syncMLExtAuthQueryData != null)
							buffer.write(syncMLExtAuthQueryData);
						else if (nonce != null)
							buffer.write(nonce);
						credData = Base64Encoder.toByteArray(encoder.encodeAsBytes(digest.digest(buffer.toByteArray())));						
					}catch (IOException e) {
						throw new SyncException(SyncException.Error.ClientError, e);
					}catch (NoSuchAlgorithmException e) {
						throw new SyncException(SyncException.Error.ClientError, e);
					}
				}
				else
					throw new SyncException(SyncException.Error.AuthenticationUnknown);
			
			if (credData!=null)
			{
				ParentNode cred = SyncMLUtil.newParent(SyncMLAttributes.Cred,
						SyncMLUtil.newParent(SyncMLAttributes.Meta,
							SyncMLAttributes.Type, credentialType,
							SyncMLAttributes.Format, credFormat)
					,SyncMLUtil.newBinary(SyncMLAttributes.Data, credData));
				return cred;
			}
		}
		return null;
	}
}
