package com.meizu.mlink.internal;

public final class PduProtos {
  private PduProtos() {
  }
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  /**
   * Protobuf type {@code Pdu}
   */
  public  static final class Pdu extends
      com.google.protobuf.GeneratedMessageLite<
          Pdu, Pdu.Builder> implements
      // @@protoc_insertion_point(message_implements:Pdu)
      PduOrBuilder {
    private Pdu() {
      scheme_ = "";
      nodeId_ = "";
      path_ = "";
      fragment_ = "";
    }
    public static final int SCHEME_FIELD_NUMBER = 1;
    private String scheme_;
    /**
     * <pre>
     * Scheme of pdu.
     * </pre>
     *
     * <code>optional string scheme = 1;</code>
     * @return The scheme.
     */
    @Override
    public String getScheme() {
      return scheme_;
    }
    /**
     * <pre>
     * Scheme of pdu.
     * </pre>
     *
     * <code>optional string scheme = 1;</code>
     * @return The bytes for scheme.
     */
    @Override
    public com.google.protobuf.ByteString
        getSchemeBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(scheme_);
    }
    /**
     * <pre>
     * Scheme of pdu.
     * </pre>
     *
     * <code>optional string scheme = 1;</code>
     * @param value The scheme to set.
     */
    private void setScheme(
        String value) {
      value.getClass();
  
      scheme_ = value;
    }
    /**
     * <pre>
     * Scheme of pdu.
     * </pre>
     *
     * <code>optional string scheme = 1;</code>
     */
    private void clearScheme() {
  
      scheme_ = getDefaultInstance().getScheme();
    }
    /**
     * <pre>
     * Scheme of pdu.
     * </pre>
     *
     * <code>optional string scheme = 1;</code>
     * @param value The bytes for scheme to set.
     */
    private void setSchemeBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      scheme_ = value.toStringUtf8();
  
    }
  
    public static final int NODEID_FIELD_NUMBER = 2;
    private String nodeId_;
    /**
     * <pre>
     * NodeId of pdu.
     * </pre>
     *
     * <code>optional string nodeId = 2;</code>
     * @return The nodeId.
     */
    @Override
    public String getNodeId() {
      return nodeId_;
    }
    /**
     * <pre>
     * NodeId of pdu.
     * </pre>
     *
     * <code>optional string nodeId = 2;</code>
     * @return The bytes for nodeId.
     */
    @Override
    public com.google.protobuf.ByteString
        getNodeIdBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(nodeId_);
    }
    /**
     * <pre>
     * NodeId of pdu.
     * </pre>
     *
     * <code>optional string nodeId = 2;</code>
     * @param value The nodeId to set.
     */
    private void setNodeId(
        String value) {
      value.getClass();
  
      nodeId_ = value;
    }
    /**
     * <pre>
     * NodeId of pdu.
     * </pre>
     *
     * <code>optional string nodeId = 2;</code>
     */
    private void clearNodeId() {
  
      nodeId_ = getDefaultInstance().getNodeId();
    }
    /**
     * <pre>
     * NodeId of pdu.
     * </pre>
     *
     * <code>optional string nodeId = 2;</code>
     * @param value The bytes for nodeId to set.
     */
    private void setNodeIdBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      nodeId_ = value.toStringUtf8();
  
    }
  
    public static final int PATH_FIELD_NUMBER = 3;
    private String path_;
    /**
     * <pre>
     * Path of pdu.
     * </pre>
     *
     * <code>optional string path = 3;</code>
     * @return The path.
     */
    @Override
    public String getPath() {
      return path_;
    }
    /**
     * <pre>
     * Path of pdu.
     * </pre>
     *
     * <code>optional string path = 3;</code>
     * @return The bytes for path.
     */
    @Override
    public com.google.protobuf.ByteString
        getPathBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(path_);
    }
    /**
     * <pre>
     * Path of pdu.
     * </pre>
     *
     * <code>optional string path = 3;</code>
     * @param value The path to set.
     */
    private void setPath(
        String value) {
      value.getClass();
  
      path_ = value;
    }
    /**
     * <pre>
     * Path of pdu.
     * </pre>
     *
     * <code>optional string path = 3;</code>
     */
    private void clearPath() {
  
      path_ = getDefaultInstance().getPath();
    }
    /**
     * <pre>
     * Path of pdu.
     * </pre>
     *
     * <code>optional string path = 3;</code>
     * @param value The bytes for path to set.
     */
    private void setPathBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      path_ = value.toStringUtf8();
  
    }
  
    public static final int QUERY_FIELD_NUMBER = 4;
    public static final class QueryDefaultsHolder {
      public static final com.google.protobuf.MapEntryLite<
          String, String> defaultEntry =
              com.google.protobuf.MapEntryLite
              .<String, String>newDefaultInstance(
                  com.google.protobuf.WireFormat.FieldType.STRING,
                  "",
                  com.google.protobuf.WireFormat.FieldType.STRING,
                  "");
    }
    private com.google.protobuf.MapFieldLite<
        String, String> query_ =
            com.google.protobuf.MapFieldLite.emptyMapField();
    private com.google.protobuf.MapFieldLite<String, String>
    internalGetQuery() {
      return query_;
    }
    private com.google.protobuf.MapFieldLite<String, String>
    internalGetMutableQuery() {
      if (!query_.isMutable()) {
        query_ = query_.mutableCopy();
      }
      return query_;
    }
    @Override
    public int getQueryCount() {
      return internalGetQuery().size();
    }
    /**
     * <pre>
     * Query of pdu.
     * </pre>
     *
     * <code>map&lt;string, string&gt; query = 4;</code>
     */
    @Override
    public boolean containsQuery(
        String key) {
      key.getClass();
      return internalGetQuery().containsKey(key);
    }
    /**
     * Use {@link #getQueryMap()} instead.
     */
    @Override
    @Deprecated
    public java.util.Map<String, String> getQuery() {
      return getQueryMap();
    }
    /**
     * <pre>
     * Query of pdu.
     * </pre>
     *
     * <code>map&lt;string, string&gt; query = 4;</code>
     */
    @Override
    public java.util.Map<String, String> getQueryMap() {
      return java.util.Collections.unmodifiableMap(
          internalGetQuery());
    }
    /**
     * <pre>
     * Query of pdu.
     * </pre>
     *
     * <code>map&lt;string, string&gt; query = 4;</code>
     */
    @Override
    public String getQueryOrDefault(
        String key,
        String defaultValue) {
      key.getClass();
      java.util.Map<String, String> map =
          internalGetQuery();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <pre>
     * Query of pdu.
     * </pre>
     *
     * <code>map&lt;string, string&gt; query = 4;</code>
     */
    @Override
    public String getQueryOrThrow(
        String key) {
      key.getClass();
      java.util.Map<String, String> map =
          internalGetQuery();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return map.get(key);
    }
    /**
     * <pre>
     * Query of pdu.
     * </pre>
     *
     * <code>map&lt;string, string&gt; query = 4;</code>
     */
    private java.util.Map<String, String>
    getMutableQueryMap() {
      return internalGetMutableQuery();
    }
  
    public static final int FRAGMENT_FIELD_NUMBER = 5;
    private String fragment_;
    /**
     * <pre>
     * Fragment of pdu.
     * </pre>
     *
     * <code>optional string fragment = 5;</code>
     * @return The fragment.
     */
    @Override
    public String getFragment() {
      return fragment_;
    }
    /**
     * <pre>
     * Fragment of pdu.
     * </pre>
     *
     * <code>optional string fragment = 5;</code>
     * @return The bytes for fragment.
     */
    @Override
    public com.google.protobuf.ByteString
        getFragmentBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(fragment_);
    }
    /**
     * <pre>
     * Fragment of pdu.
     * </pre>
     *
     * <code>optional string fragment = 5;</code>
     * @param value The fragment to set.
     */
    private void setFragment(
        String value) {
      value.getClass();
  
      fragment_ = value;
    }
    /**
     * <pre>
     * Fragment of pdu.
     * </pre>
     *
     * <code>optional string fragment = 5;</code>
     */
    private void clearFragment() {
  
      fragment_ = getDefaultInstance().getFragment();
    }
    /**
     * <pre>
     * Fragment of pdu.
     * </pre>
     *
     * <code>optional string fragment = 5;</code>
     * @param value The bytes for fragment to set.
     */
    private void setFragmentBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      fragment_ = value.toStringUtf8();
  
    }
  
    public static final int DATA_FIELD_NUMBER = 6;
    private com.google.protobuf.Any data_;
    /**
     * <pre>
     * Data of pdu.
     * </pre>
     *
     * <code>optional .google.protobuf.Any data = 6;</code>
     */
    @Override
    public boolean hasData() {
      return data_ != null;
    }
    /**
     * <pre>
     * Data of pdu.
     * </pre>
     *
     * <code>optional .google.protobuf.Any data = 6;</code>
     * @return The data.
     */
    @Override
    public com.google.protobuf.Any getData() {
      return data_ == null ? com.google.protobuf.Any.getDefaultInstance() : data_;
    }
    /**
     * <pre>
     * Data of pdu.
     * </pre>
     *
     * <code>optional .google.protobuf.Any data = 6;</code>
     */
    private void setData(com.google.protobuf.Any value) {
      value.getClass();
    data_ = value;
      
      }
    /**
     * <pre>
     * Data of pdu.
     * </pre>
     *
     * <code>optional .google.protobuf.Any data = 6;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeData(com.google.protobuf.Any value) {
      value.getClass();
  if (data_ != null &&
          data_ != com.google.protobuf.Any.getDefaultInstance()) {
        data_ =
          com.google.protobuf.Any.newBuilder(data_).mergeFrom(value).buildPartial();
      } else {
        data_ = value;
      }
      
    }
    /**
     * <pre>
     * Data of pdu.
     * </pre>
     *
     * <code>optional .google.protobuf.Any data = 6;</code>
     */
    private void clearData() {  data_ = null;
      
    }
  
    public static Pdu parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Pdu parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Pdu parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Pdu parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Pdu parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Pdu parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Pdu parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static Pdu parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Pdu parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static Pdu parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Pdu parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static Pdu parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
  
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(Pdu prototype) {
      return DEFAULT_INSTANCE.createBuilder(prototype);
    }
  
    /**
     * Protobuf type {@code Pdu}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          Pdu, Builder>
        implements
        // @@protoc_insertion_point(builder_implements:Pdu)
        PduOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }
  
  
      /**
       * <pre>
       * Scheme of pdu.
       * </pre>
       *
       * <code>optional string scheme = 1;</code>
       * @return The scheme.
       */
      @Override
      public String getScheme() {
        return instance.getScheme();
      }
      /**
       * <pre>
       * Scheme of pdu.
       * </pre>
       *
       * <code>optional string scheme = 1;</code>
       * @return The bytes for scheme.
       */
      @Override
      public com.google.protobuf.ByteString
          getSchemeBytes() {
        return instance.getSchemeBytes();
      }
      /**
       * <pre>
       * Scheme of pdu.
       * </pre>
       *
       * <code>optional string scheme = 1;</code>
       * @param value The scheme to set.
       * @return This builder for chaining.
       */
      public Builder setScheme(
          String value) {
        copyOnWrite();
        instance.setScheme(value);
        return this;
      }
      /**
       * <pre>
       * Scheme of pdu.
       * </pre>
       *
       * <code>optional string scheme = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearScheme() {
        copyOnWrite();
        instance.clearScheme();
        return this;
      }
      /**
       * <pre>
       * Scheme of pdu.
       * </pre>
       *
       * <code>optional string scheme = 1;</code>
       * @param value The bytes for scheme to set.
       * @return This builder for chaining.
       */
      public Builder setSchemeBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setSchemeBytes(value);
        return this;
      }

      /**
       * <pre>
       * NodeId of pdu.
       * </pre>
       *
       * <code>optional string nodeId = 2;</code>
       * @return The nodeId.
       */
      @Override
      public String getNodeId() {
        return instance.getNodeId();
      }
      /**
       * <pre>
       * NodeId of pdu.
       * </pre>
       *
       * <code>optional string nodeId = 2;</code>
       * @return The bytes for nodeId.
       */
      @Override
      public com.google.protobuf.ByteString
          getNodeIdBytes() {
        return instance.getNodeIdBytes();
      }
      /**
       * <pre>
       * NodeId of pdu.
       * </pre>
       *
       * <code>optional string nodeId = 2;</code>
       * @param value The nodeId to set.
       * @return This builder for chaining.
       */
      public Builder setNodeId(
          String value) {
        copyOnWrite();
        instance.setNodeId(value);
        return this;
      }
      /**
       * <pre>
       * NodeId of pdu.
       * </pre>
       *
       * <code>optional string nodeId = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearNodeId() {
        copyOnWrite();
        instance.clearNodeId();
        return this;
      }
      /**
       * <pre>
       * NodeId of pdu.
       * </pre>
       *
       * <code>optional string nodeId = 2;</code>
       * @param value The bytes for nodeId to set.
       * @return This builder for chaining.
       */
      public Builder setNodeIdBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setNodeIdBytes(value);
        return this;
      }

      /**
       * <pre>
       * Path of pdu.
       * </pre>
       *
       * <code>optional string path = 3;</code>
       * @return The path.
       */
      @Override
      public String getPath() {
        return instance.getPath();
      }
      /**
       * <pre>
       * Path of pdu.
       * </pre>
       *
       * <code>optional string path = 3;</code>
       * @return The bytes for path.
       */
      @Override
      public com.google.protobuf.ByteString
          getPathBytes() {
        return instance.getPathBytes();
      }
      /**
       * <pre>
       * Path of pdu.
       * </pre>
       *
       * <code>optional string path = 3;</code>
       * @param value The path to set.
       * @return This builder for chaining.
       */
      public Builder setPath(
          String value) {
        copyOnWrite();
        instance.setPath(value);
        return this;
      }
      /**
       * <pre>
       * Path of pdu.
       * </pre>
       *
       * <code>optional string path = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearPath() {
        copyOnWrite();
        instance.clearPath();
        return this;
      }
      /**
       * <pre>
       * Path of pdu.
       * </pre>
       *
       * <code>optional string path = 3;</code>
       * @param value The bytes for path to set.
       * @return This builder for chaining.
       */
      public Builder setPathBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setPathBytes(value);
        return this;
      }


      @Override
      public int getQueryCount() {
        return instance.getQueryMap().size();
      }
      /**
       * <pre>
       * Query of pdu.
       * </pre>
       *
       * <code>map&lt;string, string&gt; query = 4;</code>
       */
      @Override
      public boolean containsQuery(
          String key) {
        key.getClass();
        return instance.getQueryMap().containsKey(key);
      }
      /**
       * Use {@link #getQueryMap()} instead.
       */
      @Override
      @Deprecated
      public java.util.Map<String, String> getQuery() {
        return getQueryMap();
      }
      /**
       * <pre>
       * Query of pdu.
       * </pre>
       *
       * <code>map&lt;string, string&gt; query = 4;</code>
       */
      @Override
      public java.util.Map<String, String> getQueryMap() {
        return java.util.Collections.unmodifiableMap(
            instance.getQueryMap());
      }
      /**
       * <pre>
       * Query of pdu.
       * </pre>
       *
       * <code>map&lt;string, string&gt; query = 4;</code>
       */
      @Override
      public String getQueryOrDefault(
          String key,
          String defaultValue) {
        key.getClass();
        java.util.Map<String, String> map =
            instance.getQueryMap();
        return map.containsKey(key) ? map.get(key) : defaultValue;
      }
      /**
       * <pre>
       * Query of pdu.
       * </pre>
       *
       * <code>map&lt;string, string&gt; query = 4;</code>
       */
      @Override
      public String getQueryOrThrow(
          String key) {
        key.getClass();
        java.util.Map<String, String> map =
            instance.getQueryMap();
        if (!map.containsKey(key)) {
          throw new IllegalArgumentException();
        }
        return map.get(key);
      }
      public Builder clearQuery() {
        copyOnWrite();
        instance.getMutableQueryMap().clear();
        return this;
      }
      /**
       * <pre>
       * Query of pdu.
       * </pre>
       *
       * <code>map&lt;string, string&gt; query = 4;</code>
       */
      public Builder removeQuery(
          String key) {
        key.getClass();
        copyOnWrite();
        instance.getMutableQueryMap().remove(key);
        return this;
      }
      /**
       * <pre>
       * Query of pdu.
       * </pre>
       *
       * <code>map&lt;string, string&gt; query = 4;</code>
       */
      public Builder putQuery(
          String key,
          String value) {
        key.getClass();
        value.getClass();
        copyOnWrite();
        instance.getMutableQueryMap().put(key, value);
        return this;
      }
      /**
       * <pre>
       * Query of pdu.
       * </pre>
       *
       * <code>map&lt;string, string&gt; query = 4;</code>
       */
      public Builder putAllQuery(
          java.util.Map<String, String> values) {
        copyOnWrite();
        instance.getMutableQueryMap().putAll(values);
        return this;
      }

      /**
       * <pre>
       * Fragment of pdu.
       * </pre>
       *
       * <code>optional string fragment = 5;</code>
       * @return The fragment.
       */
      @Override
      public String getFragment() {
        return instance.getFragment();
      }
      /**
       * <pre>
       * Fragment of pdu.
       * </pre>
       *
       * <code>optional string fragment = 5;</code>
       * @return The bytes for fragment.
       */
      @Override
      public com.google.protobuf.ByteString
          getFragmentBytes() {
        return instance.getFragmentBytes();
      }
      /**
       * <pre>
       * Fragment of pdu.
       * </pre>
       *
       * <code>optional string fragment = 5;</code>
       * @param value The fragment to set.
       * @return This builder for chaining.
       */
      public Builder setFragment(
          String value) {
        copyOnWrite();
        instance.setFragment(value);
        return this;
      }
      /**
       * <pre>
       * Fragment of pdu.
       * </pre>
       *
       * <code>optional string fragment = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearFragment() {
        copyOnWrite();
        instance.clearFragment();
        return this;
      }
      /**
       * <pre>
       * Fragment of pdu.
       * </pre>
       *
       * <code>optional string fragment = 5;</code>
       * @param value The bytes for fragment to set.
       * @return This builder for chaining.
       */
      public Builder setFragmentBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setFragmentBytes(value);
        return this;
      }

      /**
       * <pre>
       * Data of pdu.
       * </pre>
       *
       * <code>optional .google.protobuf.Any data = 6;</code>
       */
      @Override
      public boolean hasData() {
        return instance.hasData();
      }
      /**
       * <pre>
       * Data of pdu.
       * </pre>
       *
       * <code>optional .google.protobuf.Any data = 6;</code>
       * @return The data.
       */
      @Override
      public com.google.protobuf.Any getData() {
        return instance.getData();
      }
      /**
       * <pre>
       * Data of pdu.
       * </pre>
       *
       * <code>optional .google.protobuf.Any data = 6;</code>
       */
      public Builder setData(com.google.protobuf.Any value) {
        copyOnWrite();
        instance.setData(value);
        return this;
        }
      /**
       * <pre>
       * Data of pdu.
       * </pre>
       *
       * <code>optional .google.protobuf.Any data = 6;</code>
       */
      public Builder setData(
          com.google.protobuf.Any.Builder builderForValue) {
        copyOnWrite();
        instance.setData(builderForValue.build());
        return this;
      }
      /**
       * <pre>
       * Data of pdu.
       * </pre>
       *
       * <code>optional .google.protobuf.Any data = 6;</code>
       */
      public Builder mergeData(com.google.protobuf.Any value) {
        copyOnWrite();
        instance.mergeData(value);
        return this;
      }
      /**
       * <pre>
       * Data of pdu.
       * </pre>
       *
       * <code>optional .google.protobuf.Any data = 6;</code>
       */
      public Builder clearData() {  copyOnWrite();
        instance.clearData();
        return this;
      }
  
      // @@protoc_insertion_point(builder_scope:Pdu)
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new Pdu();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
            "scheme_",
            "nodeId_",
            "path_",
            "query_",
            QueryDefaultsHolder.defaultEntry,
            "fragment_",
            "data_",
          };
          String info =
              "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0001\u0000\u0000\u0001\u0208\u0002" +
              "\u0208\u0003\u0208\u00042\u0005\u0208\u0006\t";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<Pdu> parser = PARSER;
          if (parser == null) {
            synchronized (Pdu.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<Pdu>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }
    // @@protoc_insertion_point(class_scope:Pdu)
    private static final Pdu DEFAULT_INSTANCE;
    static {
      Pdu defaultInstance = new Pdu();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        Pdu.class, defaultInstance);
    }
  
    public static Pdu getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }
  
    private static volatile com.google.protobuf.Parser<Pdu> PARSER;
  
    public static com.google.protobuf.Parser<Pdu> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
  
  public interface PduOrBuilder extends
      // @@protoc_insertion_point(interface_extends:Pdu)
      com.google.protobuf.MessageLiteOrBuilder {
  
    /**
     * <pre>
     * Scheme of pdu.
     * </pre>
     *
     * <code>optional string scheme = 1;</code>
     * @return The scheme.
     */
    String getScheme();
    /**
     * <pre>
     * Scheme of pdu.
     * </pre>
     *
     * <code>optional string scheme = 1;</code>
     * @return The bytes for scheme.
     */
    com.google.protobuf.ByteString
        getSchemeBytes();

    /**
     * <pre>
     * NodeId of pdu.
     * </pre>
     *
     * <code>optional string nodeId = 2;</code>
     * @return The nodeId.
     */
    String getNodeId();
    /**
     * <pre>
     * NodeId of pdu.
     * </pre>
     *
     * <code>optional string nodeId = 2;</code>
     * @return The bytes for nodeId.
     */
    com.google.protobuf.ByteString
        getNodeIdBytes();

    /**
     * <pre>
     * Path of pdu.
     * </pre>
     *
     * <code>optional string path = 3;</code>
     * @return The path.
     */
    String getPath();
    /**
     * <pre>
     * Path of pdu.
     * </pre>
     *
     * <code>optional string path = 3;</code>
     * @return The bytes for path.
     */
    com.google.protobuf.ByteString
        getPathBytes();

    /**
     * <pre>
     * Query of pdu.
     * </pre>
     *
     * <code>map&lt;string, string&gt; query = 4;</code>
     */
    int getQueryCount();
    /**
     * <pre>
     * Query of pdu.
     * </pre>
     *
     * <code>map&lt;string, string&gt; query = 4;</code>
     */
    boolean containsQuery(
        String key);
    /**
     * Use {@link #getQueryMap()} instead.
     */
    @Deprecated
    java.util.Map<String, String>
    getQuery();
    /**
     * <pre>
     * Query of pdu.
     * </pre>
     *
     * <code>map&lt;string, string&gt; query = 4;</code>
     */
    java.util.Map<String, String>
    getQueryMap();
    /**
     * <pre>
     * Query of pdu.
     * </pre>
     *
     * <code>map&lt;string, string&gt; query = 4;</code>
     */
    String getQueryOrDefault(
        String key,
        String defaultValue);
    /**
     * <pre>
     * Query of pdu.
     * </pre>
     *
     * <code>map&lt;string, string&gt; query = 4;</code>
     */
    String getQueryOrThrow(
        String key);

    /**
     * <pre>
     * Fragment of pdu.
     * </pre>
     *
     * <code>optional string fragment = 5;</code>
     * @return The fragment.
     */
    String getFragment();
    /**
     * <pre>
     * Fragment of pdu.
     * </pre>
     *
     * <code>optional string fragment = 5;</code>
     * @return The bytes for fragment.
     */
    com.google.protobuf.ByteString
        getFragmentBytes();

    /**
     * <pre>
     * Data of pdu.
     * </pre>
     *
     * <code>optional .google.protobuf.Any data = 6;</code>
     */
    boolean hasData();
    /**
     * <pre>
     * Data of pdu.
     * </pre>
     *
     * <code>optional .google.protobuf.Any data = 6;</code>
     * @return The data.
     */
    com.google.protobuf.Any getData();
  }
  
  // @@protoc_insertion_point(outer_class_scope)
}
