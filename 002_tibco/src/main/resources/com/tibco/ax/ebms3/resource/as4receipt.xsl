<?xml version="1.0" encoding="UTF-8"?>
<!-- as4receipt.xsl: the receipt that MSHReceiptMessage makes from a received ebMS3 user message, in its
     plainest form: a SOAP 1.2 signal message of the given id and time that refers to the user message
     and names it as the part received. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:S12="http://www.w3.org/2003/05/soap-envelope"
    xmlns:eb="http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/"
    xmlns:ebbp="http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0">
<xsl:param name="messageid"/>
<xsl:param name="timestamp"/>
<xsl:template match="/">
	<xsl:variable name="ref" select="//eb:UserMessage/eb:MessageInfo/eb:MessageId"/>
	<S12:Envelope>
		<S12:Header>
			<eb:Messaging S12:mustUnderstand="true">
				<eb:SignalMessage>
					<eb:MessageInfo>
						<eb:Timestamp><xsl:value-of select="$timestamp"/></eb:Timestamp>
						<eb:MessageId><xsl:value-of select="$messageid"/></eb:MessageId>
						<eb:RefToMessageId><xsl:value-of select="$ref"/></eb:RefToMessageId>
					</eb:MessageInfo>
					<eb:Receipt>
						<ebbp:NonRepudiationInformation>
							<ebbp:MessagePartNRInformation>
								<ebbp:MessagePartIdentifier><xsl:value-of select="$ref"/></ebbp:MessagePartIdentifier>
							</ebbp:MessagePartNRInformation>
						</ebbp:NonRepudiationInformation>
					</eb:Receipt>
				</eb:SignalMessage>
			</eb:Messaging>
		</S12:Header>
		<S12:Body/>
	</S12:Envelope>
</xsl:template>
</xsl:stylesheet>
