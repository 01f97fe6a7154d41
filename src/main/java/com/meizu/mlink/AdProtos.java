package com.meizu.mlink;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class AdProtos {

    private AdProtos() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite extensionRegistryLite) {
    }

    public static final class CompanionAd extends GeneratedMessageLite<CompanionAd, CompanionAd.Builder> implements CompanionAdOrBuilder {
        public static final int COMPANION_ID_FIELD_NUMBER = 3;
        public static final int COMPANION_TYPE_FIELD_NUMBER = 2;
        private static final CompanionAd DEFAULT_INSTANCE = new CompanionAd();
        public static final int MLINK_VERSION_FIELD_NUMBER = 1;
        private static volatile Parser<CompanionAd> PARSER;
        private int companionType_;
        private ByteString companionId_ = ByteString.EMPTY;
        private int mlinkVersion_;

        static {
            GeneratedMessageLite.registerDefaultInstance(CompanionAd.class, DEFAULT_INSTANCE);
        }

        private CompanionAd() {
        }

        public int getMlinkVersion() {
            return this.mlinkVersion_;
        }

        private void setMlinkVersion(int i) {
            this.mlinkVersion_ = i;
        }

        private void clearMlinkVersion() {
            this.mlinkVersion_ = 0;
        }

        public int getCompanionTypeValue() {
            return this.companionType_;
        }

        public NodeProtos.NodeType getCompanionType() {
            NodeProtos.NodeType forNumber = NodeProtos.NodeType.forNumber(this.companionType_);
            return forNumber == null ? NodeProtos.NodeType.UNRECOGNIZED : forNumber;
        }

        private void setCompanionTypeValue(int i) {
            this.companionType_ = i;
        }

        private void setCompanionType(NodeProtos.NodeType nodeType) {
            this.companionType_ = nodeType.getNumber();
        }

        private void clearCompanionType() {
            this.companionType_ = 0;
        }

        public ByteString getCompanionId() {
            return this.companionId_;
        }

        private void setCompanionId(ByteString byteString) {
            byteString.getClass();
            this.companionId_ = byteString;
        }

        private void clearCompanionId() {
            this.companionId_ = getDefaultInstance().getCompanionId();
        }

        public static CompanionAd parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static CompanionAd parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
        }

        public static CompanionAd parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
        }

        public static CompanionAd parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
        }

        public static CompanionAd parseFrom(byte[] bArr) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
        }

        public static CompanionAd parseFrom(byte[] bArr, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, extensionRegistryLite);
        }

        public static CompanionAd parseFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static CompanionAd parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static CompanionAd parseDelimitedFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static CompanionAd parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static CompanionAd parseFrom(CodedInputStream codedInputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
        }

        public static CompanionAd parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(CompanionAd companionAd) {
            return DEFAULT_INSTANCE.createBuilder(companionAd);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<CompanionAd, Builder> implements CompanionAdOrBuilder {
            private Builder() {
                super(CompanionAd.DEFAULT_INSTANCE);
            }

            public int getMlinkVersion() {
                return this.instance.getMlinkVersion();
            }

            public Builder setMlinkVersion(int i) {
                copyOnWrite();
                this.instance.setMlinkVersion(i);
                return this;
            }

            public Builder clearMlinkVersion() {
                copyOnWrite();
                this.instance.clearMlinkVersion();
                return this;
            }

            public int getCompanionTypeValue() {
                return this.instance.getCompanionTypeValue();
            }

            public Builder setCompanionTypeValue(int i) {
                copyOnWrite();
                this.instance.setCompanionTypeValue(i);
                return this;
            }

            public NodeProtos.NodeType getCompanionType() {
                return this.instance.getCompanionType();
            }

            public Builder setCompanionType(NodeProtos.NodeType nodeType) {
                copyOnWrite();
                this.instance.setCompanionType(nodeType);
                return this;
            }

            public Builder clearCompanionType() {
                copyOnWrite();
                this.instance.clearCompanionType();
                return this;
            }

            public ByteString getCompanionId() {
                return this.instance.getCompanionId();
            }

            public Builder setCompanionId(ByteString byteString) {
                copyOnWrite();
                this.instance.setCompanionId(byteString);
                return this;
            }

            public Builder clearCompanionId() {
                copyOnWrite();
                this.instance.clearCompanionId();
                return this;
            }
        }

        public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object obj, Object obj2) {
            switch (methodToInvoke) {
                case NEW_MUTABLE_INSTANCE:
                    return new CompanionAd();
                case NEW_BUILDER:
                    return new Builder();
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case BUILD_MESSAGE_INFO:
                    Object[] objArr = {"mlinkVersion_", "companionType_", "companionId_"};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0004\u0002\f\u0003\n", objArr);
                case GET_PARSER:
                    Parser<CompanionAd> parser = PARSER;
                    if (parser == null) {
                        synchronized (CompanionAd.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static CompanionAd getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CompanionAd> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface CompanionAdOrBuilder extends MessageLiteOrBuilder {
        ByteString getCompanionId();

        NodeProtos.NodeType getCompanionType();

        int getCompanionTypeValue();

        int getMlinkVersion();
    }

    public static final class QrCodeAd extends GeneratedMessageLite<QrCodeAd, QrCodeAd.Builder> implements QrCodeAdOrBuilder {
        public static final int COMPANION_IDS_FIELD_NUMBER = 3;
        public static final int COMPANION_NAME_FIELD_NUMBER = 4;
        public static final int COMPANION_TYPE_FIELD_NUMBER = 2;
        private static final QrCodeAd DEFAULT_INSTANCE = new QrCodeAd();
        public static final int MLINK_VERSION_FIELD_NUMBER = 1;
        private static volatile Parser<QrCodeAd> PARSER;
        private Internal.ProtobufList<ByteString> companionIds_ = emptyProtobufList();
        private String companionName_ = "";
        private int companionType_;
        private int mlinkVersion_;

        static {
            GeneratedMessageLite.registerDefaultInstance(QrCodeAd.class, DEFAULT_INSTANCE);
        }

        private QrCodeAd() {
        }

        public int getMlinkVersion() {
            return this.mlinkVersion_;
        }

        private void setMlinkVersion(int i) {
            this.mlinkVersion_ = i;
        }

        private void clearMlinkVersion() {
            this.mlinkVersion_ = 0;
        }

        public int getCompanionTypeValue() {
            return this.companionType_;
        }

        public NodeProtos.NodeType getCompanionType() {
            NodeProtos.NodeType forNumber = NodeProtos.NodeType.forNumber(this.companionType_);
            return forNumber == null ? NodeProtos.NodeType.UNRECOGNIZED : forNumber;
        }

        private void setCompanionTypeValue(int i) {
            this.companionType_ = i;
        }

        private void setCompanionType(NodeProtos.NodeType nodeType) {
            this.companionType_ = nodeType.getNumber();
        }

        private void clearCompanionType() {
            this.companionType_ = 0;
        }

        private void ensureCompanionIdsIsMutable() {
            Internal.ProtobufList<ByteString> protobufList = this.companionIds_;
            if (!protobufList.isModifiable()) {
                this.companionIds_ = GeneratedMessageLite.mutableCopy(protobufList);
            }
        }

        public List<ByteString> getCompanionIdsList() {
            return this.companionIds_;
        }

        public int getCompanionIdsCount() {
            return this.companionIds_.size();
        }

        public ByteString getCompanionIds(int i) {
            return this.companionIds_.get(i);
        }

        private void setCompanionIds(int i, ByteString byteString) {
            byteString.getClass();
            ensureCompanionIdsIsMutable();
            this.companionIds_.set(i, byteString);
        }

        private void addCompanionIds(ByteString byteString) {
            byteString.getClass();
            ensureCompanionIdsIsMutable();
            this.companionIds_.add(byteString);
        }

        private void addAllCompanionIds(Iterable<? extends ByteString> iterable) {
            ensureCompanionIdsIsMutable();
            AbstractMessageLite.addAll(iterable, this.companionIds_);
        }

        private void clearCompanionIds() {
            this.companionIds_ = emptyProtobufList();
        }

        public String getCompanionName() {
            return this.companionName_;
        }

        public ByteString getCompanionNameBytes() {
            return ByteString.copyFromUtf8(this.companionName_);
        }

        private void setCompanionName(String str) {
            str.getClass();
            this.companionName_ = str;
        }

        private void clearCompanionName() {
            this.companionName_ = getDefaultInstance().getCompanionName();
        }

        private void setCompanionNameBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.companionName_ = byteString.toStringUtf8();
        }

        public static QrCodeAd parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static QrCodeAd parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
        }

        public static QrCodeAd parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
        }

        public static QrCodeAd parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
        }

        public static QrCodeAd parseFrom(byte[] bArr) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
        }

        public static QrCodeAd parseFrom(byte[] bArr, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, extensionRegistryLite);
        }

        public static QrCodeAd parseFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static QrCodeAd parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static QrCodeAd parseDelimitedFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static QrCodeAd parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static QrCodeAd parseFrom(CodedInputStream codedInputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
        }

        public static QrCodeAd parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(QrCodeAd qrCodeAd) {
            return DEFAULT_INSTANCE.createBuilder(qrCodeAd);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<QrCodeAd, Builder> implements QrCodeAdOrBuilder {
            private Builder() {
                super(QrCodeAd.DEFAULT_INSTANCE);
            }

            public int getMlinkVersion() {
                return this.instance.getMlinkVersion();
            }

            public Builder setMlinkVersion(int i) {
                copyOnWrite();
                this.instance.setMlinkVersion(i);
                return this;
            }

            public Builder clearMlinkVersion() {
                copyOnWrite();
                this.instance.clearMlinkVersion();
                return this;
            }

            public int getCompanionTypeValue() {
                return this.instance.getCompanionTypeValue();
            }

            public Builder setCompanionTypeValue(int i) {
                copyOnWrite();
                this.instance.setCompanionTypeValue(i);
                return this;
            }

            public NodeProtos.NodeType getCompanionType() {
                return this.instance.getCompanionType();
            }

            public Builder setCompanionType(NodeProtos.NodeType nodeType) {
                copyOnWrite();
                this.instance.setCompanionType(nodeType);
                return this;
            }

            public Builder clearCompanionType() {
                copyOnWrite();
                this.instance.clearCompanionType();
                return this;
            }

            public List<ByteString> getCompanionIdsList() {
                return Collections.unmodifiableList(this.instance.getCompanionIdsList());
            }

            public int getCompanionIdsCount() {
                return this.instance.getCompanionIdsCount();
            }

            public ByteString getCompanionIds(int i) {
                return this.instance.getCompanionIds(i);
            }

            public Builder setCompanionIds(int i, ByteString byteString) {
                copyOnWrite();
                this.instance.setCompanionIds(i, byteString);
                return this;
            }

            public Builder addCompanionIds(ByteString byteString) {
                copyOnWrite();
                this.instance.addCompanionIds(byteString);
                return this;
            }

            public Builder addAllCompanionIds(Iterable<? extends ByteString> iterable) {
                copyOnWrite();
                this.instance.addAllCompanionIds(iterable);
                return this;
            }

            public Builder clearCompanionIds() {
                copyOnWrite();
                this.instance.clearCompanionIds();
                return this;
            }

            public String getCompanionName() {
                return this.instance.getCompanionName();
            }

            public ByteString getCompanionNameBytes() {
                return this.instance.getCompanionNameBytes();
            }

            public Builder setCompanionName(String str) {
                copyOnWrite();
                this.instance.setCompanionName(str);
                return this;
            }

            public Builder clearCompanionName() {
                copyOnWrite();
                this.instance.clearCompanionName();
                return this;
            }

            public Builder setCompanionNameBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setCompanionNameBytes(byteString);
                return this;
            }
        }

        public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object obj, Object obj2) {
            switch (methodToInvoke) {
                case NEW_MUTABLE_INSTANCE:
                    return new QrCodeAd();
                case NEW_BUILDER:
                    return new Builder();
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case BUILD_MESSAGE_INFO:
                    Object[] objArr = {"mlinkVersion_", "companionType_", "companionIds_", "companionName_"};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0001\u0000\u0001\u0004\u0002\f\u0003\u001c\u0004\u0208", objArr);
                case GET_PARSER:
                    Parser<QrCodeAd> parser = PARSER;
                    if (parser == null) {
                        synchronized (QrCodeAd.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static QrCodeAd getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<QrCodeAd> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface QrCodeAdOrBuilder extends MessageLiteOrBuilder {
        ByteString getCompanionIds(int i);

        int getCompanionIdsCount();

        List<ByteString> getCompanionIdsList();

        String getCompanionName();

        ByteString getCompanionNameBytes();

        NodeProtos.NodeType getCompanionType();

        int getCompanionTypeValue();

        int getMlinkVersion();
    }

    public static final class TwsResponse extends GeneratedMessageLite<TwsResponse, TwsResponse.Builder> implements TwsResponseOrBuilder {
        private static final TwsResponse DEFAULT_INSTANCE = new TwsResponse();
        public static final int NAME_FIELD_NUMBER = 1;
        public static final int OTHER_FEATURES_FIELD_NUMBER = 6;
        private static volatile Parser<TwsResponse> PARSER = null;
        public static final int POWER_L_FIELD_NUMBER = 2;
        public static final int POWER_R_FIELD_NUMBER = 3;
        public static final int POWER_S_FIELD_NUMBER = 4;
        public static final int SKU_FIELD_NUMBER = 5;
        private int otherFeatures_;
        private int powerL_;
        private int powerR_;
        private int powerS_;
        private int sku_;
        private String name_ = "";

        static {
            GeneratedMessageLite.registerDefaultInstance(TwsResponse.class, DEFAULT_INSTANCE);
        }

        private TwsResponse() {
        }

        public static final class Builder extends GeneratedMessageLite.Builder<TwsResponse, Builder> implements TwsResponseOrBuilder {
            private Builder() {
                super(TwsResponse.DEFAULT_INSTANCE);
            }

            public String getName() {
                return this.instance.getName();
            }

            public ByteString getNameBytes() {
                return this.instance.getNameBytes();
            }

            public Builder setName(String str) {
                copyOnWrite();
                this.instance.setName(str);
                return this;
            }

            public Builder clearName() {
                copyOnWrite();
                this.instance.clearName();
                return this;
            }

            public Builder setNameBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setNameBytes(byteString);
                return this;
            }

            public int getPowerL() {
                return this.instance.getPowerL();
            }

            public Builder setPowerL(int i) {
                copyOnWrite();
                this.instance.setPowerL(i);
                return this;
            }

            public Builder clearPowerL() {
                copyOnWrite();
                this.instance.clearPowerL();
                return this;
            }

            public int getPowerR() {
                return this.instance.getPowerR();
            }

            public Builder setPowerR(int i) {
                copyOnWrite();
                this.instance.setPowerR(i);
                return this;
            }

            public Builder clearPowerR() {
                copyOnWrite();
                this.instance.clearPowerR();
                return this;
            }

            public int getPowerS() {
                return this.instance.getPowerS();
            }

            public Builder setPowerS(int i) {
                copyOnWrite();
                this.instance.setPowerS(i);
                return this;
            }

            public Builder clearPowerS() {
                copyOnWrite();
                this.instance.clearPowerS();
                return this;
            }

            public int getSku() {
                return this.instance.getSku();
            }

            public Builder setSku(int i) {
                copyOnWrite();
                this.instance.setSku(i);
                return this;
            }

            public Builder clearSku() {
                copyOnWrite();
                this.instance.clearSku();
                return this;
            }

            public int getOtherFeatures() {
                return this.instance.getOtherFeatures();
            }

            public Builder setOtherFeatures(int i) {
                copyOnWrite();
                this.instance.setOtherFeatures(i);
                return this;
            }

            public Builder clearOtherFeatures() {
                copyOnWrite();
                this.instance.clearOtherFeatures();
                return this;
            }
        }

        public String getName() {
            return this.name_;
        }

        public ByteString getNameBytes() {
            return ByteString.copyFromUtf8(this.name_);
        }

        private void setName(String str) {
            str.getClass();
            this.name_ = str;
        }

        private void clearName() {
            this.name_ = getDefaultInstance().getName();
        }

        private void setNameBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.name_ = byteString.toStringUtf8();
        }

        public int getPowerL() {
            return this.powerL_;
        }

        private void setPowerL(int i) {
            this.powerL_ = i;
        }

        private void clearPowerL() {
            this.powerL_ = 0;
        }

        public int getPowerR() {
            return this.powerR_;
        }

        private void setPowerR(int i) {
            this.powerR_ = i;
        }

        private void clearPowerR() {
            this.powerR_ = 0;
        }

        public int getPowerS() {
            return this.powerS_;
        }

        private void setPowerS(int i) {
            this.powerS_ = i;
        }

        private void clearPowerS() {
            this.powerS_ = 0;
        }

        public int getSku() {
            return this.sku_;
        }

        private void setSku(int i) {
            this.sku_ = i;
        }

        private void clearSku() {
            this.sku_ = 0;
        }

        public int getOtherFeatures() {
            return this.otherFeatures_;
        }

        private void setOtherFeatures(int i) {
            this.otherFeatures_ = i;
        }

        private void clearOtherFeatures() {
            this.otherFeatures_ = 0;
        }

        public static TwsResponse parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static TwsResponse parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
        }

        public static TwsResponse parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
        }

        public static TwsResponse parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
        }

        public static TwsResponse parseFrom(byte[] bArr) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
        }

        public static TwsResponse parseFrom(byte[] bArr, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, extensionRegistryLite);
        }

        public static TwsResponse parseFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static TwsResponse parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static TwsResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static TwsResponse parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static TwsResponse parseFrom(CodedInputStream codedInputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
        }

        public static TwsResponse parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(TwsResponse twsResponse) {
            return DEFAULT_INSTANCE.createBuilder(twsResponse);
        }

        public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object obj, Object obj2) {
            switch (methodToInvoke) {
                case NEW_MUTABLE_INSTANCE:
                    return new TwsResponse();
                case NEW_BUILDER:
                    return new Builder();
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case BUILD_MESSAGE_INFO:
                    Object[] objArr = {"name_", "powerL_", "powerR_", "powerS_", "sku_", "otherFeatures_"};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0000\u0000\u0001\u0208\u0002\u0004\u0003\u0004\u0004\u0004\u0005\u0004\u0006\u0006", objArr);
                case GET_PARSER:
                    Parser<TwsResponse> parser = PARSER;
                    if (parser == null) {
                        synchronized (TwsResponse.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static TwsResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<TwsResponse> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface TwsResponseOrBuilder extends MessageLiteOrBuilder {
        String getName();

        ByteString getNameBytes();

        int getOtherFeatures();

        int getPowerL();

        int getPowerR();

        int getPowerS();

        int getSku();
    }

    public static final class TwsResponse2 extends GeneratedMessageLite<TwsResponse2, TwsResponse2.Builder> implements TwsResponse2OrBuilder {
        private static final TwsResponse2 DEFAULT_INSTANCE = new TwsResponse2();
        public static final int NAME_FIELD_NUMBER = 1;
        private static volatile Parser<TwsResponse2> PARSER = null;
        public static final int TWS_FIELD_NUMBER = 2;
        private int twsMemoizedSerializedSize = -1;
        private String name_ = "";
        private Internal.IntList tws_ = emptyIntList();

        static {
            GeneratedMessageLite.registerDefaultInstance(TwsResponse2.class, DEFAULT_INSTANCE);
        }

        private TwsResponse2() {
        }
        public static final class Builder extends GeneratedMessageLite.Builder<TwsResponse2, Builder> implements TwsResponse2OrBuilder {
            private Builder() {
                super(TwsResponse2.DEFAULT_INSTANCE);
            }

            public String getName() {
                return this.instance.getName();
            }

            public ByteString getNameBytes() {
                return this.instance.getNameBytes();
            }

            public Builder setName(String str) {
                copyOnWrite();
                this.instance.setName(str);
                return this;
            }

            public Builder clearName() {
                copyOnWrite();
                this.instance.clearName();
                return this;
            }

            public Builder setNameBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setNameBytes(byteString);
                return this;
            }

            public List<Integer> getTwsList() {
                return Collections.unmodifiableList(this.instance.getTwsList());
            }

            public int getTwsCount() {
                return this.instance.getTwsCount();
            }

            public int getTws(int i) {
                return this.instance.getTws(i);
            }

            public Builder setTws(int i, int i2) {
                copyOnWrite();
                this.instance.setTws(i, i2);
                return this;
            }

            public Builder addTws(int i) {
                copyOnWrite();
                this.instance.addTws(i);
                return this;
            }

            public Builder addAllTws(Iterable<? extends Integer> iterable) {
                copyOnWrite();
                this.instance.addAllTws(iterable);
                return this;
            }

            public Builder clearTws() {
                copyOnWrite();
                this.instance.clearTws();
                return this;
            }
        }

        public String getName() {
            return this.name_;
        }

        public ByteString getNameBytes() {
            return ByteString.copyFromUtf8(this.name_);
        }

        private void setName(String str) {
            str.getClass();
            this.name_ = str;
        }

        private void clearName() {
            this.name_ = getDefaultInstance().getName();
        }

        private void setNameBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.name_ = byteString.toStringUtf8();
        }

        public List<Integer> getTwsList() {
            return this.tws_;
        }

        public int getTwsCount() {
            return this.tws_.size();
        }

        public int getTws(int i) {
            return this.tws_.getInt(i);
        }

        private void setTws(int i, int i2) {
            ensureTwsIsMutable();
            this.tws_.setInt(i, i2);
        }

        private void addTws(int i) {
            ensureTwsIsMutable();
            this.tws_.addInt(i);
        }

        private void addAllTws(Iterable<? extends Integer> iterable) {
            ensureTwsIsMutable();
            AbstractMessageLite.addAll(iterable, this.tws_);
        }

        private void clearTws() {
            this.tws_ = emptyIntList();
        }

        private void ensureTwsIsMutable() {
            Internal.IntList intList = this.tws_;
            if (!intList.isModifiable()) {
                this.tws_ = GeneratedMessageLite.mutableCopy(intList);
            }
        }

        public static TwsResponse2 parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static TwsResponse2 parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
        }

        public static TwsResponse2 parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
        }

        public static TwsResponse2 parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
        }

        public static TwsResponse2 parseFrom(byte[] bArr) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
        }

        public static TwsResponse2 parseFrom(byte[] bArr, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, extensionRegistryLite);
        }

        public static TwsResponse2 parseFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static TwsResponse2 parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static TwsResponse2 parseDelimitedFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static TwsResponse2 parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static TwsResponse2 parseFrom(CodedInputStream codedInputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
        }

        public static TwsResponse2 parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(TwsResponse2 twsResponse2) {
            return DEFAULT_INSTANCE.createBuilder(twsResponse2);
        }

        public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object obj, Object obj2) {
            switch (methodToInvoke) {
                case NEW_MUTABLE_INSTANCE:
                    return new TwsResponse2();
                case NEW_BUILDER:
                    return new Builder();
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case BUILD_MESSAGE_INFO:
                    Object[] objArr = {"name_", "tws_"};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0001\u0000\u0001Ȉ\u0002'", objArr);
                case GET_PARSER:
                    Parser<TwsResponse2> parser = PARSER;
                    if (parser == null) {
                        synchronized (TwsResponse2.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static TwsResponse2 getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<TwsResponse2> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface TwsResponse2OrBuilder extends MessageLiteOrBuilder {
        String getName();

        ByteString getNameBytes();

        int getTws(int i);

        int getTwsCount();

        List<Integer> getTwsList();
    }
}
