/*
 * Converts between a DIME record stream and the SoapMessage model in both directions. DimeToSoap
 * reads records through DimeParser, turns each into an HttpHeader plus payload and fills the
 * message. SoapToDime reads those headers back and builds a list of DimeAttachment records with
 * the envelope first. It then passes the list to DimeGenerator with a chunk size. Both directions
 * keep version, type format and options in the header fields DIME_VERSION, DIME_TYPE_FORMAT and
 * DIME_OPTIONS, so a parsed message can be written out again with the same record settings.
 */
package com.fenlefen.common.dime;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.soap.BinaryAttachment;
import com.fenlefen.common.soap.HttpHeader;
import com.fenlefen.common.soap.SoapAttachment;
import com.fenlefen.common.soap.SoapEnvelope;
import com.fenlefen.common.soap.SoapMessage;
import com.fenlefen.trace.Trace;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DimeSoapConverter
{
	public static void DimeToSoap(SoapMessage soapMessage, InputStream inDimeStream) throws FenlefenException
	{
		try
		{
			// create SoapMessage Object based on DIME attachments
			Trace.debug("DimeSoapConverter.DimeToSoap: DIME ---> SOAP");
			
			// parse dime packets
			DimeParser parser = new DimeParser(inDimeStream);
		
			// read DIME attachments
			DimeAttachment attachment;
			HttpHeader header;
		
			while (parser.hasAttachments())
			{
				attachment = parser.getNextDimeAttachment();
				
				if (Trace.isDebugEnabled())
					Trace.debug("DimeSoapConverter.DimeToSoap: att=>" + attachment);
				
				// create header
				header = new HttpHeader();
				// The record id becomes the content id and the record type the content type; the
				// other settings are kept as strings under the field names SoapToDime reads back.
				header.setContentId(attachment.getId());
				header.setField("DIME_VERSION", new Integer(attachment.getVersion()).toString());
				header.setContentType(attachment.getType());
				header.setField("DIME_TYPE_FORMAT", attachment.getTypeFormat());
				// Option bytes become a string in the platform charset, and SoapToDime turns them
				// back with getBytes in the same charset.
				header.setField("DIME_OPTIONS", new String(attachment.getOptions()));
				
				// The first record becomes the envelope only when the message has none yet; if the
				// message already holds an envelope, every record becomes an attachment.
				if (soapMessage.getSoapEnvelope() == null)
				{
					// the first attachment in the DIME stream is the SoapEnvelope
			 		soapMessage.setSoapEnvelope(new SoapEnvelope(header, attachment.getPayloadBytes(), 0));
				}
				else
				{
					// Matching is by case-sensitive prefix, e.g. "text/xml" and
					// "application/soap+xml" give a SoapAttachment, while "image/png" gives a
					// BinaryAttachment.
					if (attachment.getType().startsWith("text") || attachment.getType().startsWith("application/xml") || attachment.getType().startsWith("application/soap"))
					{
						// treat as soap attachment
		 				soapMessage.addAttachment(new SoapAttachment(header, attachment.getPayloadBytes(), 0));
					}
					else
					{
						// treat as binary attachment
		 				soapMessage.addAttachment(new BinaryAttachment(header, attachment.getPayloadBytes()));
					}
				}
			}
			
		} catch (FenlefenException e) {
			// Rethrown as is, so a FenlefenException raised inside keeps its own message instead
			// of being wrapped again.
			throw e;
		} catch (Exception e) {
			Trace.error(e);
			// Any other exception, e.g. a NullPointerException from a record with no type, is
			// wrapped with its class name and message; the full stack goes only to the trace.
			throw new FenlefenException("DimeSoapConverter.DimeToSoap: " + e.getClass().getName() + " msg=" + e.getMessage());
		}
	}

	public static void SoapToDime(SoapMessage soapMessage, OutputStream outDimeStream) throws FenlefenException
	{
		// Defaults: chunks of 50000 bytes, and an empty options array for any record whose header
		// has no DIME_OPTIONS.
		SoapToDime(soapMessage, outDimeStream, 50000, new byte[0]);
	}
	
	public static void SoapToDime(SoapMessage soapMessage, OutputStream outDimeStream, long chunkSizeInBytes, byte[] specifiedOptions) throws FenlefenException
	{
		try
		{
			Trace.debug("DimeSoapConverter.SoapToDime: SOAP ---> DIME");
			
			// transform SoapMessage Object into DIME attachments
			ArrayList dimeAttachments = new ArrayList();
		
			// process SoapEnvelope
			SoapEnvelope envelope = soapMessage.getSoapEnvelope();
			// A message with no envelope fails here with a NullPointerException, which the catch
			// below wraps as a FenlefenException.
			HttpHeader header = envelope.getHeader();

			// default version
			int version = 1;
			// The header value wins over the default, e.g. "2" gives version 2, while an absent or
			// empty field gives 1; a non-numeric value throws NumberFormatException, which is
			// wrapped below.
			String versionStr = header.getField("DIME_VERSION");
			if (versionStr != null && !versionStr.equals(""))
				version = (new Integer(versionStr)).intValue();
			
			// default format
			TypeNameFormat typeFormat = TypeNameFormat.URI;
			// The envelope defaults to URI because its type is written below as a namespace URI.
			String typeFormatStr = header.getField("DIME_TYPE_FORMAT");
			if (typeFormatStr != null && !typeFormatStr.equals(""))
			{
				int typeFormatInt = (new Integer(typeFormatStr)).intValue();
				typeFormat = TypeNameFormat.get(typeFormatInt);
			}
			
			// default options
			String optionsStr = header.getField("DIME_OPTIONS");
			// When the header has no options or an empty string, the options passed by the caller
			// are used.
			byte[] options = new byte[0];
			if (optionsStr != null && !optionsStr.equals(""))
				options = optionsStr.getBytes();
			if (options.length == 0)
				options = specifiedOptions;
			
			// set Id, Type, Payload
			String id = header.getContentId();
			// The envelope record type is always the SOAP envelope namespace, whatever content
			// type its header holds.
			String type = "http://schemas.xmlsoap.org/soap/envelope/";
			byte[] payload = envelope.getBinaryContent();
			
			// id.getBytes() throws when the header has no content id, so every record written
			// needs one.
			DimeAttachment dimeAttachment = new DimeAttachment(version, typeFormat, options, id.getBytes(), type.getBytes(), payload);
			dimeAttachments.add(dimeAttachment);
			if (Trace.isDebugEnabled())
				Trace.debug("DimeSoapConverter.SoapToDime: SoapEnvelope=>" + dimeAttachment);
			
			// process attachments
			if (soapMessage.hasAttachments())
			{
				// Attachments follow the envelope in the order getAttachmentNames returns, and
				// that is their record order in the output.
				String[] names = soapMessage.getAttachmentNames();
				for (int i=0; i<names.length; i++)
				{
					SoapAttachment binAttach = soapMessage.getAttachment(names[i]);
					
					header = binAttach.getHeader();

					// default version
					version = 1;
					// Each setting is reset to its default for every attachment, so header values
					// from one attachment never carry over to the next.
					versionStr = header.getField("DIME_VERSION");
					if (versionStr != null && !versionStr.equals(""))
						version = (new Integer(versionStr)).intValue();
					
					// default format
					typeFormat = TypeNameFormat.MEDIA_TYPE;
					// Attachments default to MEDIA_TYPE because their type is the header content
					// type, e.g. "image/png".
					typeFormatStr = header.getField("DIME_TYPE_FORMAT");
					if (typeFormatStr != null && !typeFormatStr.equals(""))
					{
						int typeFormatInt = (new Integer(typeFormatStr)).intValue();
						typeFormat = TypeNameFormat.get(typeFormatInt);
					}

					// default options					
					optionsStr = header.getField("DIME_OPTIONS");
					options = new byte[0];
					if (optionsStr != null && !optionsStr.equals(""))
						options = optionsStr.getBytes();
					if (options.length == 0)
						options = specifiedOptions;
					
					// set Id, Type, Payload
					id = header.getContentId();
					// A missing content type throws a NullPointerException on getBytes, which is
					// wrapped below.
					type = header.getContentType();
					payload = binAttach.getBinaryContent();
					
					dimeAttachment = new DimeAttachment(version, typeFormat, options, id.getBytes(), type.getBytes(), payload);
					dimeAttachments.add(dimeAttachment);
					if (Trace.isDebugEnabled())
						Trace.debug("DimeSoapConverter.SoapToDime: att=>" + dimeAttachment);
				}
			}
		
			// now write the corresponding DIME packet stream to the prepared OutputStream
			DimeGenerator.generateDime(dimeAttachments, outDimeStream, chunkSizeInBytes);
		 
		} catch (FenlefenException e) {
			throw e;
		} catch (Exception e) {
			Trace.error(e);
			throw new FenlefenException("DimeSoapConverter.SoapToDime: " + e.getClass().getName() + " msg=" + e.getMessage());
		}
	}
}
