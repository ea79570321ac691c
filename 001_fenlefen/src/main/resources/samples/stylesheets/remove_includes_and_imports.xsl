<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies a schema without its xs:include and xs:import elements, so that schemas that differ only
     in where they pull other schemas from compare equal. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema">
  <xsl:template match="xs:include|xs:import"/>
  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
