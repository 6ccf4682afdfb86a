-- KEYS[1] the permit count; ARGV[1] the permits wanted. 1 when taken, else 0.
local value = redis.call('get', KEYS[1])
if value ~= false and tonumber(value) >= tonumber(ARGV[1]) then
    redis.call('decrby', KEYS[1], ARGV[1])
    return 1
end
return 0
