%% Stand-in for the broker plugin that provides the exchange type x-delayed-message,
%% which no registry here serves. It holds each message for the milliseconds in its
%% x-delay header, then routes it as a direct exchange with the bindings of that moment.
-module(delayed_exchange_stub).
-behaviour(rabbit_exchange_type).
-include_lib("rabbit_common/include/rabbit.hrl").

-export([description/0, serialise_events/0, route/2, validate/1, validate_binding/2,
         create/2, delete/3, policy_changed/2, add_binding/3, remove_bindings/3,
         assert_args_equivalence/2, info/1, info/2, deliver/2]).

-rabbit_boot_step({?MODULE,
                   [{description, "exchange type x-delayed-message"},
                    {mfa, {rabbit_registry, register, [exchange, <<"x-delayed-message">>, ?MODULE]}},
                    {requires, rabbit_registry},
                    {enables, kernel_ready}]}).

description() -> [{description, <<"Delays each message by its x-delay header">>}].
serialise_events() -> false.

route(X, Delivery = #delivery{message = #basic_message{content = Content}}) ->
    Delay = case rabbit_basic:header(<<"x-delay">>, rabbit_basic:extract_headers(Content)) of
                {_, _, D} when is_integer(D), D > 0 -> D;
                _ -> 0
            end,
    {ok, _} = timer:apply_after(Delay, ?MODULE, deliver, [X, Delivery]),
    [].

deliver(X, Delivery) ->
    Queues = rabbit_amqqueue:lookup(rabbit_exchange_type_direct:route(X, Delivery)),
    rabbit_queue_type:deliver(Queues, Delivery, stateless).

validate(_X) -> ok.
validate_binding(_X, _B) -> ok.
create(_Tx, _X) -> ok.
delete(_Tx, _X, _Bs) -> ok.
policy_changed(_X1, _X2) -> ok.
add_binding(_Tx, _X, _B) -> ok.
remove_bindings(_Tx, _X, _Bs) -> ok.
assert_args_equivalence(X, Args) -> rabbit_exchange:assert_args_equivalence(X, Args).
info(_X) -> [].
info(_X, _Items) -> [].
